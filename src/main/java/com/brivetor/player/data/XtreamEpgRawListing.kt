package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** A get_simple_data_table row as the panel sends it: ids and times may be numbers or strings. */
data class XtreamEpgRawListing(
    @SerializedName("id") val id: Any? = null,
    @SerializedName("epg_id") val epgId: Any? = null,
    @SerializedName("stream_id") val streamId: Any? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("lang") val lang: String? = null,
    @SerializedName("start") val start: String? = null,
    @SerializedName("end") val end: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: Any? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: Any? = null,
    @SerializedName("has_archive") val hasArchive: Any? = null,
)
