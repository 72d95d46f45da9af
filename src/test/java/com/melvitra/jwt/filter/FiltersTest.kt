/*
 * Runs the exception handler and the static authentication filter on their own with mock requests,
 * checking what they write to the response or put in the security context. The context is cleared
 * after each test because SecurityContextHolder state would otherwise carry over into the next
 * one.
 */
package com.melvitra.jwt.filter

import com.melvitra.como.ar.config.security.util.StaticAuthenticationFilter
import com.melvitra.jwt.api.Principal
import com.melvitra.jwt.api.StaticTokenService
import com.melvitra.spring.exception.APIInternalServerException
import com.melvitra.spring.exception.APIUnauthorizedException
import javax.servlet.FilterChain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

class FiltersTest {
  @AfterEach
  fun clear() = SecurityContextHolder.clearContext()

  /**
   * The chain lambda throws, so the response holds whatever the handler writes for that exception.
   */
  private fun answer(exception: Exception) = MockHttpServletResponse().also {
    ExceptionHandler().doFilter(MockHttpServletRequest(), it) { _, _ -> throw exception }
  }

  @Test
  fun `the exception handler keeps API errors and hides all others`() {
    answer(APIUnauthorizedException("Nope")).also {
      assertEquals(401, it.status)
      assertEquals("""{"customCode":401,"message":"Nope","httpStatus":401}""", it.contentAsString)
    }
    // Any other exception becomes a 500 with the generic message, so "detail" never reaches the
    // body. The exact string comparison also fixes the field order.
    answer(IllegalStateException("detail")).also {
      assertEquals(500, it.status)
      assertEquals("""{"customCode":500,"message":"Internal Server Error","httpStatus":500}""", it.contentAsString)
    }
  }

  @Test
  fun `the static filter authenticates only the right secret, prefix taken off the front`() {
    val filter = StaticAuthenticationFilter(object : StaticTokenService {
      override val authorizationHeaderPrefix = "Static "
      // The secret contains the prefix text, so the header "Static abStatic cd" matches only if
      // the filter removes the leading "Static " alone.
      override fun authenticate(token: String) = token == "abStatic cd"
      override fun authorize() = listOf(SimpleGrantedAuthority("internal"))
    })
    var passed = 0
    val chain = FilterChain { _, _ -> passed++ }
    filter.doFilter(MockHttpServletRequest().apply { addHeader("Authorization", "Static wrong") }, MockHttpServletResponse(), chain)
    assertNull(SecurityContextHolder.getContext().authentication)
    filter.doFilter(MockHttpServletRequest().apply { addHeader("Authorization", "Static abStatic cd") }, MockHttpServletResponse(), chain)
    assertNotNull(SecurityContextHolder.getContext().authentication)
    // The chain runs for the wrong secret too: a failed check leaves the context unauthenticated
    // instead of stopping the request.
    assertEquals(2, passed)
  }

  @Test
  fun `a context without a principal is an internal error`() {
    // An authentication whose principal is null makes Principal.get fail as a server error, not as
    // a 401.
    SecurityContextHolder.getContext().authentication = UsernamePasswordAuthenticationToken(null, null, listOf())
    assertThrows<APIInternalServerException> { Principal.get<Principal>() }
  }
}
