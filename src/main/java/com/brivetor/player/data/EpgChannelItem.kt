/*
 * Holds one channel for EPG display; unset fields default to a live stream, an empty URL, no
 * program texts and no listings.
 */
package com.brivetor.player.data

data class EpgChannelItem(
    val id: String,
    val name: String,
    val logo: String? = null,
    val category: String = "Canlı TV",
    val streamType: String = "live",
    val url: String = "",
    val currentProgram: String? = null,
    val nextProgram: String? = null,
    val currentTimeStr: String? = null,
    val listings: List<XtreamEpgListing> = emptyList()
)
