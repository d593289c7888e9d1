package com.brivetor.player.data

/** 一季的信息：季号、季名 + 该季的集列表 */
data class SeriesSeasonBundle(
    val seasonNumber: Int,
    val name: String,
    val episodes: List<XtreamEpisode>,
)
