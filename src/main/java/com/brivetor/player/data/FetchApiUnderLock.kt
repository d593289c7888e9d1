/*
 * Hands the action, extra parameters and cache key straight to fetchApiUncached and returns its
 * result.
 */
package com.brivetor.player.data

suspend fun XtreamClient.fetchApiUnderLock(action: String, extraParams: String, cacheKey: String): String? =
    fetchApiUncached(action, extraParams, cacheKey)
