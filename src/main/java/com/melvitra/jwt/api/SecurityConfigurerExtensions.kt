/*
 * Extension functions wire token authentication into Spring Security. The base use(filter)
 * disables CSRF and server sessions and places the filter before the username/password filter. It
 * puts an ExceptionHandler ahead of channel processing and routes entry-point and access-denied
 * failures to ExceptionHandler. The other use overloads wrap a StaticTokenService or TokenService
 * in their filters. The allow functions exempt documentation, pimcore and metrics paths from
 * security.
 */
package com.melvitra.jwt.api

import com.melvitra.como.ar.config.security.util.StaticAuthenticationFilter
import com.melvitra.jwt.filter.AuthenticationFilter
import com.melvitra.jwt.filter.ExceptionHandler
import javax.servlet.Filter
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.builders.WebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.access.channel.ChannelProcessingFilter
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter

fun HttpSecurity.use(filter: Filter): HttpSecurity =
  this.csrf().disable()
    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
    .addFilterBefore(filter, UsernamePasswordAuthenticationFilter::class.java)
    .addFilterBefore(ExceptionHandler(), ChannelProcessingFilter::class.java)
    .exceptionHandling()
    .authenticationEntryPoint(ExceptionHandler())
    .accessDeniedHandler(ExceptionHandler())
    .and()

fun HttpSecurity.use(tokenService: StaticTokenService): HttpSecurity =
  use(StaticAuthenticationFilter(tokenService))

fun HttpSecurity.use(tokenService: TokenService): HttpSecurity =
  use(AuthenticationFilter(tokenService))

/**
 * Each allow function returns the WebSecurity, so the next adds its patterns to the same ignore
 * list.
 */
fun WebSecurity.allowStandardPaths(): WebSecurity =
  allowSwagger().allowPimcore().allowMetrics()

fun WebSecurity.allowSwagger(): WebSecurity =
  ignoring()
    .antMatchers(
      "/",
      "/error",
      "/v2/api-docs",
      "/swagger-resources/**",
      "/swagger-ui.html",
      "/webjars/**",
      "/favicon.ico",
      "/index.html",
      "/style.css"
    ).and()

fun WebSecurity.allowPimcore(): WebSecurity =
  ignoring()
    .antMatchers(
      "/",
      "/pimcore/**"
    ).and()

fun WebSecurity.allowMetrics(): WebSecurity =
  ignoring()
    .antMatchers(
      "/",
      "/actuator/**",
      "/system/health/**"
    ).and()
