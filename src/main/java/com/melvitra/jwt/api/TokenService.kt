package com.melvitra.jwt.api

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.interfaces.DecodedJWT
import com.melvitra.jwt.cache.Token
import com.melvitra.jwt.cache.TokenCache
import com.melvitra.spring.exception.APIGenericException
import com.melvitra.spring.exception.APIUnauthorizedException

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Random

import org.slf4j.LoggerFactory

/**
 * This is the authentication service of the api
 *
 * Subclasses must define a secret key and an issuer of the JWTs
 * which must be unique to the application itself
 *
 * @constructor with an optional token cache
 * If the constructor is passed a [TokenCache] that cache is used to keep the tokens
 * which will support logout etc.
 * If no [TokenCache] is passed, the service will be stateless and logging out has no effect.
 *
 */
@SuppressWarnings("UnnecessaryAbstractClass")
abstract class TokenService(private val cache: TokenCache?) {

    private val logger = LoggerFactory.getLogger(javaClass)
    private val random = Random()

    /**
     * The secret for the signing of the tokens
     */
    protected abstract var tokenSecret: String

    /**
     * The unique issuer for the tokens
     */
    protected abstract var tokenIssuer: String

    /**
     * In some cases more functionality than just the authentication of a user is required,
     * like authorization or authorization data caching
     */
    protected abstract fun authorize(decodedToken: DecodedToken): Principal

    /**
     * Some common authorization header prefixes are defined but the service can be expanded here
     */
    protected open val authorizationHeaderPrefixes = listOf("Bearer ")

    init {
        // Cached tokens are loaded once at construction, before any token is issued or checked.
        cache?.load()
        if (cache == null) {
            logger.warn("No token cache provided")
        }
    }

    /**
     * The service supports the creation of signed JWTs
     */
    fun issueToken(config: TokenConfig): String {
        val algorithm = Algorithm.HMAC256(tokenSecret)

        val builder = JWT.create()
            .withSubject(config.subject)
            .withIssuer(tokenIssuer)
            .withIssuedAt(Date())
            .withJWTId(random.nextDouble().toString())

        // the lifetime is given in hours
        val lifetime = config.lifetime
        if (lifetime != null) {
            // A lifetime of 2 issued at 10:00 expires at 12:00. With no lifetime the token never
            // expires.
            val expiry = Date.from(Instant.now().plus(lifetime, ChronoUnit.HOURS))
            builder.withExpiresAt(expiry)
        }

        config.additionalData.forEach { (key, value) ->
            builder.withClaim(key, value)
        }

        val tokenString = builder.sign(algorithm)
        val token = Token(tokenString = tokenString, uniqueId = config.uniqueCacheId)
        cache?.save(token)

        return token.tokenString
    }

    fun logout(tokenString: String) {
        // A token built from the string alone must match the saved entry, even though the saved
        // one also carries a uniqueId.
        cache?.delete(Token(tokenString))
    }

    fun logoutSubject(subject: String) {
        // Each cached token is decoded without verification, because its own cache entry is the
        // proof that this service issued it.
        cache?.asList()?.forEach {
            val decoded = JWT.decode(it.tokenString)
            if (subject == decoded.subject) {
                cache.delete(it)
            }
        }
    }

    /**
     * Order matters: the header prefix is checked first, then the cache, then the signature. Only
     * after that are claims read and authorize is called, so the subclass only ever sees verified
     * tokens.
     */
    internal fun parseAuthorizationHeader(header: String): Principal {
        val tokenString = extractToken(header)
        lookupCache(tokenString)
        val jwt = decodeToken(tokenString)
        val data = extractAdditionalData(jwt)
        val subject = jwt.subject

        return authorize(DecodedToken(subject, data, tokenString))
    }

    private fun extractToken(authorizationHeader: String?): String {
        authorizationHeaderPrefixes.forEach {
            authorizationHeader?.let {header ->
                if (header.startsWith(it)) {
                    // Only the leading prefix is removed. "Bearer abc" becomes "abc".
                    return header.removePrefix(it)
                }
            }
        }

        logger.error("Authorization header has wrong format")
        throw APIUnauthorizedException("Authorization header invalid")
    }

    private fun lookupCache(tokenString: String) {
        cache?.let {
            // With a cache, a token that verifies correctly is still refused once it has been
            // logged out or was never saved.
            if (!it.lookup(Token(tokenString))) {
                logger.warn("Token could not be found in the cache")
                throw APIUnauthorizedException("Token invalid")
            }
        }
    }

    private fun decodeToken(tokenString: String): DecodedJWT {
        try {
            val algorithm = Algorithm.HMAC256(tokenSecret)
            val verifier = JWT.require(algorithm).withIssuer(tokenIssuer).build()
            return verifier.verify(tokenString)
        } catch (e: APIGenericException) {
            throw e
        } catch (e: Throwable) {
            logger.error("Token verification failed")
            throw APIUnauthorizedException("Token invalid")
        }
    }

    private fun extractAdditionalData(jwt: DecodedJWT): Map<String, String> {
        val data = mutableMapOf<String, String>()
        // Registered claims set by issueToken are skipped. Every other claim must be a string,
        // otherwise the whole token is rejected rather than the claim being dropped.
        jwt.claims.filter { listOf("iat", "exp", "iss", "sub", "jti").contains(it.key).not() }.forEach { (key, claim) ->
            val claimString = claim.asString()
            if (claimString == null) {
                logger.error("The claim with key: $key is not a string")
                throw APIUnauthorizedException("Token invalid")
            }

            data[key] = claimString
        }

        return data
    }
}
