package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** One element of the panel's get_series array. */
data class XtreamSeries(
    @SerializedName("series_id") val seriesId: Long = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
)
