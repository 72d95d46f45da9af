/*
 * Drives the example application end to end through MockMvc against an in-memory H2 database.
 * Tokens are minted over the internal endpoint with the static header, then presented as Bearer
 * headers to /me and the logout endpoints. The helpers share one issue path and one check of the
 * JSON error body, so each test reads as a sequence of requests. The last test bypasses HTTP and
 * builds new services over the same database adapter, showing that the accepted and refused tokens
 * are decided by stored rows.
 */
package com.melvitra.example

import com.melvitra.jwt.cache.database.DefaultPersistentCache
import com.melvitra.jwt.cache.database.DefaultPersistentCacheAdapter
import com.melvitra.spring.exception.APIUnauthorizedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.ResultActionsDsl
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post

/** The library as the example application joins it, on an in-memory database. */
@SpringBootTest(properties = ["spring.datasource.url=jdbc:h2:mem:example"])
@AutoConfigureMockMvc
class ExampleApplicationTest(
  @Autowired val mvc: MockMvc,
  @Autowired val tokenService: ExampleTokenService,
  @Autowired val adapter: DefaultPersistentCacheAdapter,
  @Value("\${example.token.secret}") val secret: String,
  @Value("\${example.token.issuer}") val issuer: String
) {
  private fun issue(query: String, claims: String = "{}") =
    mvc.post("/internal/token?$query") {
      // Depends on the example's static prefix and secret properties matching this header; with
      // any other value, every test that issues a token fails at the isOk check.
      header("Authorization", "Static example-static-secret")
      contentType = MediaType.APPLICATION_JSON
      content = claims
    }.andExpect { status { isOk() } }.andReturn().response.contentAsString

  private fun me(authorization: String?) = mvc.get("/me") { authorization?.let { header("Authorization", it) } }

  /**
   * Error answers carry the status both as the HTTP status and as the httpStatus field of the JSON
   * body, so both are checked along with the message.
   */
  private fun ResultActionsDsl.answers(status: Int, message: String) = andExpect {
    status { isEqualTo(status) }
    jsonPath("$.httpStatus") { value(status) }
    jsonPath("$.message") { value(message) }
  }

  @Test
  fun `a token authenticates its subject and authority rules apply`() {
    val user = issue("subject=alice")
    val admin = issue("subject=root", """{"role":"admin"}""")
    me("Bearer $user").andExpect { status { isOk() }; content { string("alice") } }
    // A token without a role claim is authenticated but lacks "admin", so the answer is 403 rather
    // than 401.
    mvc.post("/subjects/nobody/logout") { header("Authorization", "Bearer $user") }.answers(403, "Forbidden")
    mvc.post("/subjects/nobody/logout") { header("Authorization", "Bearer $admin") }.andExpect { status { isOk() } }
  }

  @Test
  fun `a bad authorization header answers 401 JSON`() {
    val token = issue("subject=bert")
    // On the token chain, a missing header and a wrong scheme give the same message. On the
    // internal chain, a missing header has its own message, as the static path test shows.
    me(null).answers(401, "Authorization header invalid")
    me("Token $token").answers(401, "Authorization header invalid")
    me("Bearer garbage").answers(401, "Token invalid")
  }

  @Test
  fun `a single token per subject refuses the older one`() {
    val first = issue("subject=bob&policy=subject")
    val second = issue("subject=bob&policy=subject")
    // Both tokens carry the cache id "bob", so issuing the second replaces the first in the cache.
    // The first token then fails even though its signature is still valid.
    me("Bearer $first").answers(401, "Token invalid")
    me("Bearer $second").andExpect { status { isOk() } }
  }

  @Test
  fun `a logged out token is refused`() {
    val token = issue("subject=lou")
    mvc.post("/me/logout") { header("Authorization", "Bearer $token") }.andExpect { status { isOk() } }
    me("Bearer $token").answers(401, "Token invalid")
  }

  @Test
  fun `logging out a subject refuses all its tokens`() {
    val first = issue("subject=carol")
    // This token's cache id is "carol+a+b", yet logging out the subject refuses it as well, while
    // dan's token is untouched.
    val second = issue("subject=carol&policy=group&groups=a,b")
    val other = issue("subject=dan")
    val admin = issue("subject=root", """{"role":"admin"}""")
    mvc.post("/subjects/carol/logout") { header("Authorization", "Bearer $admin") }.andExpect { status { isOk() } }
    me("Bearer $first").answers(401, "Token invalid")
    me("Bearer $second").answers(401, "Token invalid")
    me("Bearer $other").andExpect { status { isOk() } }
  }

  @Test
  fun `the static token guards the internal paths`() {
    mvc.post("/internal/token?subject=x") { header("Authorization", "Static wrong") }.answers(401, "Token invalid")
    mvc.post("/internal/token?subject=x") { header("Authorization", "Bearer wrong") }.answers(401, "Authorization header invalid")
    mvc.post("/internal/token?subject=x").answers(401, "Authorization header is missing")
  }

  @Test
  fun `standard paths need no header`() {
    mvc.get("/pimcore/page").andExpect { status { isNotFound() } }
  }

  @Test
  fun `cached tokens are stored in the database and loaded by a new service`() {
    // Each call builds a new service and cache over the same adapter, so whatever it accepts or
    // refuses must come from the stored rows.
    val restarted = { ExampleTokenService(DefaultPersistentCache(adapter), secret, issuer) }
    val first = issue("subject=erin&policy=subject")
    val second = issue("subject=erin&policy=subject")
    assertEquals(listOf(second), adapter.tokenRepository.findAll().filter { it.uniqueId == "erin" }.map { it.tokenString })
    restarted().parseAuthorizationHeader("Bearer $second")
    // The logout goes through the application's service, yet a newly built one refuses the token
    // afterwards, so the logout reached the database.
    tokenService.logout(second)
    assertThrows<APIUnauthorizedException> { restarted().parseAuthorizationHeader("Bearer $second") }
    assertThrows<APIUnauthorizedException> { restarted().parseAuthorizationHeader("Bearer $first") }
  }
}
