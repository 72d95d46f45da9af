/*
 * Holds a decoded token's subject, additional string data and raw token string.
 */
package com.melvitra.jwt.api

data class DecodedToken(
  var subject: String,
  var additionalData: Map<String, String> = mapOf(),
  var tokenString: String
)
