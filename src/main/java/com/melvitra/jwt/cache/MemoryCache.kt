/*
 * Holds tokens in memory only, through a TokenList; load and cleanup do nothing here.
 */
package com.melvitra.jwt.cache

open class MemoryCache : TokenCache {
	/**
	 * Protected so subclasses can fill it, as PersistentMemoryCache does when loading.
	 */
	protected val tokenList = TokenList()

	override fun load() {
	}

	override fun asList(): List<Token> {
		return tokenList.getList()
	}

	override fun save(token: Token) {
		tokenList.put(token)
	}

	override fun lookup(token: Token) = tokenList.contains(token)

	override fun cleanup() {
	}

	override fun delete(token: Token) {
		tokenList.remove(token)
	}
}
