/*
 * Defines a principal that exposes its granted authorities. Its helper reads the current
 * authentication's principal from Spring's security context and casts it to the caller's Principal
 * subtype.
 */
package com.melvitra.jwt.api

import com.melvitra.spring.exception.APIInternalServerException
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

interface Principal {
  val authorities: List<GrantedAuthority>

  companion object {
    // A null principal and a non-Principal object both end in APIInternalServerException.
    fun <T : Principal> get(): T = SecurityContextHolder.getContext().authentication.principal
      ?.let {
        if (it is Principal) {
          it as T
        } else {
          throw APIInternalServerException("The principal is configured wrong in the security context")
        }
      }
      ?: run {
        throw APIInternalServerException("The principal is configured wrong in the security context")
      }
  }
}
