/*
 * Authenticates each request with a static token: the Authorization header loses its configured
 * prefix, and StaticTokenService checks the rest. On success, an authentication carrying only the
 * service's authorities goes into the security context before the chain continues. A missing
 * header or a wrong prefix throws APIUnauthorizedException. A failed check still lets the chain
 * run, with the context left unauthenticated.
 */
package com.melvitra.como.ar.config.security.util

import com.melvitra.jwt.api.StaticTokenService
import com.melvitra.spring.exception.APIUnauthorizedException
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.filter.OncePerRequestFilter

class StaticAuthenticationFilter(private val tokenService: StaticTokenService) : OncePerRequestFilter() {
  override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
    request.getHeader("Authorization")
      ?.let { extractToken(it) }
      ?.also { token ->
        if (tokenService.authenticate(token)) {
          // Principal and credentials are null, and this three-argument constructor marks the
          // token as already authenticated.
          val springToken = UsernamePasswordAuthenticationToken(null, null, tokenService.authorize())
          SecurityContextHolder.getContext().authentication = springToken
        }
        filterChain.doFilter(request, response)
      }
      ?: run {
        logger.error("Authorization header missing")
        throw APIUnauthorizedException("Authorization header is missing")
      }
  }

  /**
   * The token is whatever follows the prefix, so a header that is only the prefix yields an empty
   * token.
   */
  private fun extractToken(authorizationHeader: String): String =
    if (authorizationHeader.startsWith(tokenService.authorizationHeaderPrefix)) {
      // Removes only the leading prefix.
      authorizationHeader.removePrefix(tokenService.authorizationHeaderPrefix)
    } else {
      logger.error("Authorization header has wrong format")
      throw APIUnauthorizedException("Authorization header invalid")
    }
}
