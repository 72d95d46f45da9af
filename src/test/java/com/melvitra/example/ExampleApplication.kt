package com.melvitra.example

import com.melvitra.jwt.api.DecodedToken
import com.melvitra.jwt.api.Principal
import com.melvitra.jwt.api.StaticTokenService
import com.melvitra.jwt.api.TokenConfig
import com.melvitra.jwt.api.TokenService
import com.melvitra.jwt.api.allowStandardPaths
import com.melvitra.jwt.api.use
import com.melvitra.jwt.cache.database.DefaultPersistentCache
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.domain.EntityScan
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.core.annotation.Order
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.web.SecurityFilterChain
import org.springframework.stereotype.Component
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * Example host application: it does the part of a Spring Boot service that uses this library.
 */
@SpringBootApplication(scanBasePackages = ["com.melvitra"])
@EnableJpaRepositories("com.melvitra.jwt")
@EntityScan("com.melvitra.jwt")
class ExampleApplication {
  /** Static secret callers (under /internal) issue the tokens; the authority "admin" may log out a subject. */
  @Bean
  @Order(1)
  fun internalChain(http: HttpSecurity, staticTokenService: StaticTokenService): SecurityFilterChain =
    http.antMatcher("/internal/**").use(staticTokenService)
      .authorizeRequests().anyRequest().hasAuthority(INTERNAL).and().build()

  @Bean
  @Order(2)
  fun tokenChain(http: HttpSecurity, tokenService: ExampleTokenService): SecurityFilterChain =
    http.use(tokenService)
      .authorizeRequests().antMatchers("/subjects/**").hasAuthority("admin").anyRequest().authenticated().and().build()

  /**
   * Paths handled by allowStandardPaths bypass both chains, so no Authorization header is asked
   * for there.
   */
  @Bean
  fun webSecurityCustomizer() = WebSecurityCustomizer { it.allowStandardPaths() }
}

fun main(args: Array<String>) {
  runApplication<ExampleApplication>(*args)
}

/**
 * Shared by the internal chain's authority rule and the authority the static service grants;
 * changing only one side would lock every internal caller out.
 */
const val INTERNAL = "internal"

/**
 * tokenString is kept so that /me/logout can hand the caller's own token to logout.
 */
data class ExamplePrincipal(
  val subject: String,
  val tokenString: String,
  override val authorities: List<GrantedAuthority>
) : Principal

@Component
class ExampleTokenService(
  cache: DefaultPersistentCache,
  @Value("\${example.token.secret}") override var tokenSecret: String,
  @Value("\${example.token.issuer}") override var tokenIssuer: String
) : TokenService(cache) {
  /** The claim "role", where the token has one, is the principal's authority. */
  override fun authorize(decodedToken: DecodedToken): Principal = ExamplePrincipal(
    decodedToken.subject,
    decodedToken.tokenString,
    listOfNotNull(decodedToken.additionalData["role"]).map { SimpleGrantedAuthority(it) }
  )
}

@Component
class ExampleStaticTokenService(
  @Value("\${example.static.prefix}") override val authorizationHeaderPrefix: String,
  @Value("\${example.static.secret}") private val secret: String
) : StaticTokenService {
  /**
   * A plain equality check against the configured secret; FiltersTest shows that a false result
   * leaves the request unauthenticated.
   */
  override fun authenticate(token: String) = token == secret
  override fun authorize(): List<GrantedAuthority> = listOf(SimpleGrantedAuthority(INTERNAL))
}

@RestController
class ExampleController(private val tokenService: ExampleTokenService) {
  /** policy: "multiple" (default), "subject" or "group" (with groups); the JSON body holds the claims. */
  @PostMapping("/internal/token")
  fun issueToken(
    @RequestParam subject: String,
    @RequestParam lifetime: Long?,
    @RequestParam policy: String?,
    @RequestParam groups: List<String>?,
    @RequestBody(required = false) claims: Map<String, String>?
  ): String {
    // A missing body becomes an empty claim map and a missing lifetime stays null.
    // TokenServiceTest shows that a null lifetime gives a token with no expiry.
    val config = TokenConfig(subject, claims.orEmpty().toMutableMap(), lifetime)
    // Any policy other than the two named, including none, falls back to multiple tokens per
    // subject. For example, subject carol with policy=group&groups=a,b gets the cache id
    // "carol+a+b", so a later token for that same subject and group replaces this one.
    when (policy) {
      "subject" -> config.allowSingleTokenPerSubject()
      "group" -> config.allowSingleTokenPerSubjectAndGroup(*groups.orEmpty().toTypedArray())
      else -> config.allowMultipleTokensPerSubject()
    }
    return tokenService.issueToken(config)
  }

  @GetMapping("/me")
  fun me() = Principal.get<ExamplePrincipal>().subject

  @PostMapping("/me/logout")
  fun logout() = tokenService.logout(Principal.get<ExamplePrincipal>().tokenString)

  @PostMapping("/subjects/{subject}/logout")
  fun logoutSubject(@PathVariable subject: String) = tokenService.logoutSubject(subject)
}
