package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** EPG 接口的响应 */
data class ShortEpgResponse(
    @SerializedName("epg_listings") val epgListings: List<XtreamEpgListing>? = null,
    @SerializedName("epg_listings_updates") val epgListingsUpdates: List<XtreamEpgListing>? = null,
)
