/*
 * Spring Data repository whose derived delete methods remove every row matching the token string
 * or uniqueId.
 */
package com.melvitra.jwt.cache.database

import org.springframework.data.repository.CrudRepository
import org.springframework.stereotype.Repository

@Repository
interface TokenRepository : CrudRepository<TokenEntity, Int> {
	fun deleteByTokenString(tokenString: String)
    fun deleteByUniqueId(uniqueId: String)
}
