package com.melvitra.spring.response

import org.springframework.http.HttpStatus

/**
 * The JSON body of an error answer: the numeric HTTP status, the custom code and the message.
 */
class StatusResponse(httpStatus: HttpStatus, val customCode: Int, val message: String) {
  /**
   * Stored as the number, such as 401, so the JSON holds the status code and not the enum name.
   */
  val httpStatus: Int = httpStatus.value()
}
