/*
 * Pairs a token string with an optional uniqueId; equality compares both fields.
 */
package com.melvitra.jwt.cache

data class Token(
	val tokenString: String,
	val uniqueId: String? = null,
)
