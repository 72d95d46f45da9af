package com.melvitra.jwt.cache

import java.util.concurrent.ConcurrentHashMap

class TokenList {
    private val tokenMap = ConcurrentHashMap<String, String?>()

    /**
     * At most one entry per uniqueId: an existing token with the same uniqueId is removed before
     * the new token is stored. Put, remove and clear are synchronized, so the check and the
     * replacement happen as one step.
     */
    @Synchronized
    fun put(token: Token) {
        token.uniqueId?.also { uniqueId ->
            if (tokenMap.containsValue(uniqueId)) {
                tokenMap.filter { it.value == uniqueId }.entries.first().key
                    .also {
                        tokenMap.remove(it)
                        tokenMap[token.tokenString] = uniqueId
                    }
            } else {
                tokenMap[token.tokenString] = uniqueId
            }
        } ?: run { tokenMap[token.tokenString] = "null" }
    }

    fun getList(): List<Token> {
        // Turns the "null" placeholder back into a null uniqueId.
        return tokenMap.entries.map { Token(it.key, if (it.value == "null") null else it.value) }
    }

    @Synchronized
    fun remove(token: Token) {
        tokenMap.remove(token.tokenString)
    }

    operator fun contains(token: Token): Boolean {
        return tokenMap.containsKey(token.tokenString)
    }

    @Synchronized
    fun clear() {
        tokenMap.clear()
    }
}
