package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** A season entry of get_series_info. */
data class XtreamSeriesSeason(
    @SerializedName("season_number") val seasonNumber: Int = 0,
    @SerializedName("name") val name: String? = null,
)
