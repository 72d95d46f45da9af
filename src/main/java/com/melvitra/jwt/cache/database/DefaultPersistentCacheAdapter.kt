/*
 * Maps cache operations onto TokenRepository calls inside Spring transactions, converting between
 * Token and TokenEntity. saveToken deletes rows sharing the uniqueId first, keeping the database
 * to one row per uniqueId like TokenList.
 */
package com.melvitra.jwt.cache.database

import com.melvitra.jwt.api.PersistentMemoryCacheAdapter
import com.melvitra.jwt.cache.Token
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

@Transactional
@Component
class DefaultPersistentCacheAdapter : PersistentMemoryCacheAdapter {
	@Autowired(required = false)
	lateinit var tokenRepository: TokenRepository

	override fun deleteToken(token: Token) {
		tokenRepository.deleteByTokenString(token.tokenString)
	}

	override fun loadAllTokens(): List<Token> {
		return tokenRepository.findAll().map { Token(it.tokenString, it.uniqueId) }
	}

	override fun saveToken(token: Token) {
		// Because of the class-level @Transactional, the delete and the save run in one
		// transaction; tokens without a uniqueId skip the delete.
		token.uniqueId?.also {
			tokenRepository.deleteByUniqueId(it)
		}

		tokenRepository.save(TokenEntity(tokenString = token.tokenString, uniqueId = token.uniqueId))
	}
}
