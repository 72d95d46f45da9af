/*
 * A Spring component that backs the memory cache with DefaultPersistentCacheAdapter; memory stays
 * empty until load copies stored tokens in.
 */
package com.melvitra.jwt.cache.database

import com.melvitra.jwt.cache.PersistentMemoryCache
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class DefaultPersistentCache @Autowired constructor(adapter: DefaultPersistentCacheAdapter) :
    PersistentMemoryCache(adapter)
