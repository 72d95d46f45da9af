package com.melvitra.spring.exception

import org.springframework.http.HttpStatus

/**
 * An error that is answered with its own HTTP status, custom code and message.
 * Without a custom code, the HTTP status value serves.
 */
open class APIGenericException(
  val httpStatus: HttpStatus,
  override val message: String,
  val customCode: Int = httpStatus.value()
) : RuntimeException(message)

/**
 * Each subclass keeps the default custom code, so the custom code always equals the HTTP status
 * value.
 */
class APIUnauthorizedException(message: String) : APIGenericException(HttpStatus.UNAUTHORIZED, message)

class APIForbiddenException(message: String) : APIGenericException(HttpStatus.FORBIDDEN, message)

class APIInternalServerException(message: String) : APIGenericException(HttpStatus.INTERNAL_SERVER_ERROR, message)
