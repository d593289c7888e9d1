/*
 * Wraps an optional list of TvDevice entries, null by default.
 */
package com.brivetor.player.data

class TvsResponse(
    val tvs: List<TvDevice>? = null
)
