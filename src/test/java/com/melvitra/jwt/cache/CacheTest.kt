package com.melvitra.jwt.cache

import com.melvitra.jwt.api.PersistentMemoryCacheAdapter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CacheTest {
  @Test
  fun `a token list keeps one token per unique id and gives back null ids`() {
    val list = TokenList()
    list.put(Token("a", "u"))
    list.put(Token("b", "u"))
    list.put(Token("c"))
    assertEquals(setOf(Token("b", "u"), Token("c")), list.getList().toSet())
  }

  @Test
  fun `a persistent memory cache loads, saves and deletes through its adapter`() {
    val stored = mutableListOf(Token("a", "u"))
    val cache = PersistentMemoryCache(object : PersistentMemoryCacheAdapter {
      override fun loadAllTokens() = stored.toList()
      override fun saveToken(token: Token) { stored += token }
      override fun deleteToken(token: Token) { stored -= token }
    })
    cache.load()
    assertEquals(listOf(Token("a", "u")), cache.asList())
    cache.save(Token("b"))
    cache.delete(Token("a", "u"))
    assertEquals(listOf(Token("b")), stored)
    assertEquals(listOf(Token("b")), cache.asList())
  }
}
