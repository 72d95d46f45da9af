/*
 * JPA mapping of a cached token to the jwt_token table, keyed by a generated integer id.
 */
package com.melvitra.jwt.cache.database

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "jwt_token")
class TokenEntity() {
	@Id
	@Column(name = "id")
	@GeneratedValue
	var id: Int? = null

	@Column(name = "token_string", columnDefinition = "TEXT")
	lateinit var tokenString: String

	@Column(name = "unique_id", columnDefinition = "TEXT")
	var uniqueId: String? = null

	/**
	 * Lets code build a row in one expression; id is normally left null so the generator assigns
	 * it on save.
	 */
	constructor(id: Int? = null, tokenString: String, uniqueId: String? = null) : this() {
		this.id = id
		this.tokenString = tokenString
		this.uniqueId = uniqueId
	}
}
