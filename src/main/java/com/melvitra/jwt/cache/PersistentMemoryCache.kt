package com.melvitra.jwt.cache

import com.melvitra.jwt.api.PersistentMemoryCacheAdapter

/**
 * The memory list is updated before the adapter call in save and delete.
 */
open class PersistentMemoryCache(private val adapter: PersistentMemoryCacheAdapter) : MemoryCache() {
	/**
	 * Adds stored tokens without clearing the list first; a stored token with the same uniqueId
	 * replaces the earlier one.
	 */
	override fun load() {
		adapter.loadAllTokens().forEach {
			tokenList.put(it)
		}
	}

	override fun save(token: Token) {
		super.save(token)
		adapter.saveToken(token)
	}

	override fun cleanup() {
		super.cleanup()
	}

	override fun delete(token: Token) {
		super.delete(token)
		adapter.deleteToken(token)
	}
}
