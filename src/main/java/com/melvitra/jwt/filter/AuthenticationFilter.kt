package com.melvitra.jwt.filter

import com.melvitra.jwt.api.TokenService
import com.melvitra.spring.exception.APIUnauthorizedException
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.filter.OncePerRequestFilter

/**
 * Filter to control requests against the JWT service.
 *
 * @param tokenService [TokenService] used to parse the Authorization header.
 */
class AuthenticationFilter(private val tokenService: TokenService) : OncePerRequestFilter() {

    /**
     * Method filtering all requests regarding the token service.
     * It ensures that a JWT is provided in the header (Authorization header).
     * The header is parsed through the [tokenService] and the resulting principal is stored in the security context.
     *
     * @param httpServletRequest original request.
     * @param httpServletResponse response for the request.
     * @param filterChain remaining filter chain.
     */
    override fun doFilterInternal(httpServletRequest: HttpServletRequest, httpServletResponse: HttpServletResponse, filterChain: FilterChain) {
        // A missing header is treated as unauthorized; only a present header is handed to the
        // token service for parsing.
        val authorizationHeader = httpServletRequest.getHeader("Authorization")

        authorizationHeader?.let {
            // Any exception thrown while parsing propagates out of this filter, so the request
            // never reaches the rest of the chain.
            val principal = tokenService.parseAuthorizationHeader(authorizationHeader)
            val authorities = principal.authorities
            // Both branches build the same token; an empty authority list only adds a warning and
            // still authenticates the principal.
            val springToken = if (authorities.isEmpty()) {
                logger.warn("No authorities provided for principal")
                UsernamePasswordAuthenticationToken(principal, null, authorities)
            } else {
                UsernamePasswordAuthenticationToken(principal, null, authorities)
            }
            val context = SecurityContextHolder.getContext()
            context.authentication = springToken

            // The chain continues only after the context holds the authentication, so later
            // filters and handlers see the principal.
            filterChain.doFilter(httpServletRequest, httpServletResponse)
        } ?: run {
            logger.error("Authorization header missing")
            // This exception is meant to be turned into a JSON error response by ExceptionHandler,
            // which must run earlier in the chain.
            throw APIUnauthorizedException("Authorization header invalid")
        }
    }
}
