/*
 * Exercises TokenService directly with a minimal subclass and an in-memory cache. Issuing signs
 * and caches a token, parsing a Bearer header verifies the token and checks the cache, and logout
 * removes it. A service built with a null cache skips the cache check. That is why its tokens are
 * refused by a cached service yet accepted by the service that issued them.
 */
package com.melvitra.jwt.api

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.melvitra.jwt.cache.MemoryCache
import com.melvitra.jwt.cache.Token
import com.melvitra.jwt.cache.TokenCache
import com.melvitra.spring.exception.APIUnauthorizedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.security.core.GrantedAuthority

/**
 * The defaults let each test vary just the issuer, secret or header prefixes to produce tokens
 * that the default service must refuse.
 */
class TestTokenService(
  cache: TokenCache?,
  override var tokenIssuer: String = "issuer",
  override var tokenSecret: String = "secret",
  override val authorizationHeaderPrefixes: List<String> = listOf("Bearer ")
) : TokenService(cache) {
  override fun authorize(decodedToken: DecodedToken) = TestPrincipal(decodedToken)
}

data class TestPrincipal(val token: DecodedToken, override val authorities: List<GrantedAuthority> = listOf()) : Principal

class TokenServiceTest {
  private val cache = MemoryCache()
  private val service = TestTokenService(cache)

  @Test
  fun `issueToken signs subject, issuer, times, id and string claims and caches the token`() {
    val token = service.issueToken(TokenConfig("u", mutableMapOf("role" to "r"), 2, "u"))
    val jwt = JWT.require(Algorithm.HMAC256("secret")).withIssuer("issuer").build().verify(token)
    assertEquals("u", jwt.subject)
    assertEquals("r", jwt.getClaim("role").asString())
    assertNotNull(jwt.id)
    assertTrue(jwt.issuedAt.time <= System.currentTimeMillis())
    // The lifetime counts hours: 2 gives an expiry 7,200,000 ms after issuedAt, checked to within
    // one second.
    assertEquals(jwt.issuedAt.time + 2 * 3_600_000.0, jwt.expiresAt.time.toDouble(), 1000.0)
    assertEquals(listOf(Token(token, "u")), cache.asList())
    assertNull(JWT.decode(service.issueToken(TokenConfig("u"))).expiresAt)
  }

  @Test
  fun `a memory cache accepts its tokens until logout`() {
    val token = service.issueToken(TokenConfig("u", mutableMapOf("role" to "r")))
    val principal = service.parseAuthorizationHeader("Bearer $token") as TestPrincipal
    assertEquals(DecodedToken("u", mapOf("role" to "r"), token), principal.token)
    service.logout(token)
    assertThrows<APIUnauthorizedException> { service.parseAuthorizationHeader("Bearer $token") }
  }

  @Test
  fun `tokens that fail verification are refused`() {
    // A lifetime of -1 sets the expiry one hour before issue. The other tokens are cached but were
    // signed with another issuer or secret or carry a number claim, except the last, which was
    // never cached.
    val expired = service.issueToken(TokenConfig("u", lifetime = -1))
    val otherIssuer = TestTokenService(cache, tokenIssuer = "other").issueToken(TokenConfig("u"))
    val otherSecret = TestTokenService(cache, tokenSecret = "other").issueToken(TokenConfig("u"))
    val numberClaim = JWT.create().withSubject("u").withIssuer("issuer").withClaim("n", 1).sign(Algorithm.HMAC256("secret"))
      .also { cache.save(Token(it)) }
    val notCached = TestTokenService(null).issueToken(TokenConfig("u"))
    listOf(expired, otherIssuer, otherSecret, numberClaim, notCached).forEach {
      assertThrows<APIUnauthorizedException> { service.parseAuthorizationHeader("Bearer $it") }
    }
  }

  @Test
  fun `a service without a cache verifies by signature alone`() {
    val stateless = TestTokenService(null)
    val token = stateless.issueToken(TokenConfig("u"))
    stateless.logout(token)
    stateless.logoutSubject("u")
    assertEquals("u", (stateless.parseAuthorizationHeader("Bearer $token") as TestPrincipal).token.subject)
  }

  @Test
  fun `only the leading prefix is taken off`() {
    // The prefix also appears at the start of the token itself. Getting back the whole token shows
    // that only the leading copy is removed.
    val prefixed = TestTokenService(cache, authorizationHeaderPrefixes = listOf("eyJ"))
    val token = prefixed.issueToken(TokenConfig("u"))
    assertEquals(token, (prefixed.parseAuthorizationHeader("eyJ$token") as TestPrincipal).token.tokenString)
  }

  @Test
  fun `token config policies set the cache id`() {
    // Each policy call overwrites the cache id set by the one before, so the last call wins: group
    // gives "u+a+b", subject gives "u" and multiple clears it.
    val config = TokenConfig("u")
    config.allowSingleTokenPerSubjectAndGroup("a", "b")
    assertEquals("u+a+b", config.uniqueCacheId)
    config.allowSingleTokenPerSubject()
    assertEquals("u", config.uniqueCacheId)
    config.allowMultipleTokensPerSubject()
    assertNull(config.uniqueCacheId)
  }
}
