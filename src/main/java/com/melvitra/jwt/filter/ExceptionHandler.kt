package com.melvitra.jwt.filter

import com.fasterxml.jackson.databind.ObjectMapper
import com.melvitra.spring.exception.APIForbiddenException
import com.melvitra.spring.exception.APIGenericException
import com.melvitra.spring.exception.APIInternalServerException
import com.melvitra.spring.exception.APIUnauthorizedException
import com.melvitra.spring.response.StatusResponse
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.AuthenticationEntryPoint
import org.springframework.security.web.access.AccessDeniedHandler
import org.springframework.web.filter.OncePerRequestFilter

/**
 * This Exception Handler handles all API Exceptions.
 * APIExceptions are thrown if an exceptional state is occurring. They're then handled here.
 */
class ExceptionHandler: OncePerRequestFilter(), AccessDeniedHandler, AuthenticationEntryPoint {
    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        try {
            // Exceptions thrown further down the chain, including other filters, surface here and
            // are turned into a JSON error response.
            filterChain.doFilter(request, response)
        } catch (ex: Exception) {
            // The context is cleared so that a partly authenticated request does not keep its
            // principal after the failure.
            SecurityContextHolder.clearContext()
            // Exceptions that are not API exceptions are reported as a generic internal error, so
            // their messages never reach the client.
            var apiException: APIGenericException = APIInternalServerException("Internal Server Error")
            if (ex is APIGenericException) {
                apiException = ex
            }
            sendCustomErrorResponse(response, apiException)
        }
    }

    /**
     * Called when an authenticated principal lacks the required authority; always answers with the
     * forbidden status.
     */
    override fun handle(request: HttpServletRequest, response: HttpServletResponse, accessDeniedException: AccessDeniedException) {
        // Handles Authorizations (Forbidden)
        sendCustomErrorResponse(response, APIForbiddenException("Forbidden"))
    }

    /**
     * Called when a request reaches a secured resource without valid authentication; always
     * answers with the unauthorized status.
     */
    override fun commence(request: HttpServletRequest, response: HttpServletResponse, authException: AuthenticationException) {
        // Handles Authentication (Unauthorized)
        sendCustomErrorResponse(response, APIUnauthorizedException("Token invalid"))
    }

    /**
     * Sets the response object with all required information for the user.
     * This includes HTTP and custom status codes.
     * @param response HttpServletResponse response for the user.
     * @param exception APIGenericException raised Throwable.
     */
    private fun sendCustomErrorResponse(response: HttpServletResponse, exception: APIGenericException) {
        val httpStatus = exception.httpStatus
        val customCode = exception.customCode
        val body = StatusResponse(httpStatus, customCode, exception.message)
        val mapper = ObjectMapper()
        val json = mapper.writeValueAsString(body)
        // The HTTP status is set from the exception itself, so the status line and the JSON body
        // always agree.
        response.status = exception.httpStatus.value()
        response.contentType = "application/json"
        // If the response is already committed, the status cannot change, but the body is still
        // written.
        response.writer.print(json)
        response.writer.flush()
    }
}
