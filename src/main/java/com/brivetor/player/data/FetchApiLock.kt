package com.brivetor.player.data

import kotlinx.coroutines.sync.Mutex

// Creates a new lock for a cache key; the key itself is not used.
@Suppress("UNUSED_PARAMETER")
fun fetchApiLock(cacheKey: String): Mutex =
    Mutex()
