/*
 * Contract for the static filter: header prefix, token check, and authorities granted on success.
 */
package com.melvitra.jwt.api

import org.springframework.security.core.GrantedAuthority

interface StaticTokenService {
  val authorizationHeaderPrefix: String
  fun authenticate(token: String): Boolean
  fun authorize(): List<GrantedAuthority>
}
