/*
 * Checks that TokenList replaces a token sharing a unique id and keeps every token with a null id.
 */
package com.melvitra.jwt.cache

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
}
