package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** One element of the panel's get_live_streams / get_vod_streams arrays. */
data class XtreamStream(
    @SerializedName("stream_id") val streamId: Long = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("tv_archive") val tvArchive: Any? = null,
    @SerializedName("tv_archive_duration") val tvArchiveDuration: Any? = null,
) {
    val streamIdString: String get() = streamId.idString()

    /** Days of catch-up the panel keeps for this channel; 0 when it has no archive. */
    fun archiveDays(): Int =
        if (tvArchive.idString() == "1") tvArchiveDuration.idString().toIntOrNull() ?: 0 else 0
}
