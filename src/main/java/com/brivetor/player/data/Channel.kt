/*
 * Immutable value describing one playable channel: its stream URL, optional logo, category and the
 * EPG text shown for it.
 */
package com.brivetor.player.data

/**
 * Only id, name and streamUrl are required; type defaults to LIVE and category to an empty string.
 */
data class Channel(
    val id: String,
    val name: String,
    val streamUrl: String,
    val logoUrl: String? = null,
    val categoryId: String? = null,
    val currentProgram: Program? = null,
    val type: ChannelType = ChannelType.LIVE,
    val containerExtension: String? = null,
    val category: String = "",
    val epgCurrentProgram: String? = null,
    val epgTimeStr: String? = null,
    // Ham kanal adı (önek filtresiyle DEĞİŞTİRİLMEMİŞ); varsayılan = name.
    val rawName: String = name,
)
