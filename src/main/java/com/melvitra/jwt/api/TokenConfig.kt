/*
 * Token issuing settings, where uniqueCacheId sets whether tokens are unique per subject, per
 * subject and groups, or not at all.
 */
package com.melvitra.jwt.api

data class TokenConfig(
  var subject: String,
  var additionalData: MutableMap<String, String> = mutableMapOf(),
  var lifetime: Long? = null,
  var uniqueCacheId: String? = null
) {

  fun allowMultipleTokensPerSubject() {
    uniqueCacheId = null
  }

  fun allowSingleTokenPerSubject() {
    uniqueCacheId = subject
  }

  /**
   * For example, subject "u1" with groups "a", "b" gives "u1+a+b".
   */
  fun allowSingleTokenPerSubjectAndGroup(vararg groups: String) {
    uniqueCacheId = subject
    groups.forEach {
        uniqueCacheId += "+$it"}
  }
}
