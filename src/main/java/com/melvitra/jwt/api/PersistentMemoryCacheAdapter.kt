/*
 * Contract for persisting cache Token entries: load all, save one, delete one.
 */
package com.melvitra.jwt.api

import com.melvitra.jwt.cache.Token

interface PersistentMemoryCacheAdapter {
  fun loadAllTokens(): List<Token>
  fun saveToken(token: Token)
  fun deleteToken(token: Token)
}
