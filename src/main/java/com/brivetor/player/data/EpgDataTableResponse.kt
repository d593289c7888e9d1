/*
 * Gson fills this from the JSON key epg_listings, leaving it null when the key is absent.
 */
package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

data class EpgDataTableResponse(
    @SerializedName("epg_listings") val epgListings: List<XtreamEpgRawListing>? = null
)
