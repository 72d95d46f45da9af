/*
 * Contract shared by MemoryCache and its persistent subclasses for storing and querying Token
 * values.
 */
package com.melvitra.jwt.cache

interface TokenCache {
	fun load()
	fun asList(): List<Token>
	fun save(token: Token)
	fun lookup(token: Token): Boolean
	fun cleanup()
    fun delete(token: Token)
}
