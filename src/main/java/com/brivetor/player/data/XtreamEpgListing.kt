package com.brivetor.player.data

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One programme, from the panel (decoded titles) or from an XMLTV feed (start/end in epoch
 * seconds).
 */
data class XtreamEpgListing(
    @SerializedName("id") val id: String? = null,
    @SerializedName("epg_id") val epgId: String? = null,
    @SerializedName("title") val title: String = "",
    @SerializedName("lang") val lang: String? = null,
    @SerializedName("start") val start: String? = null,
    @SerializedName("end") val end: String? = null,
    @SerializedName("description") val description: String = "",
    @SerializedName("start_timestamp") val startTimestamp: String? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: String? = null,
    @SerializedName("has_archive") val hasArchive: String? = null,
) {
    /** Start in epoch seconds shifted by the EPG offset; 0 when unknown. */
    fun startSec(): Long = epochSec(startTimestamp, start)

    /** End in epoch seconds shifted by the EPG offset; 0 when unknown. */
    fun stopSec(): Long = epochSec(stopTimestamp, end)

    private fun epochSec(timestamp: String?, text: String?): Long {
        val sec = timestamp?.toLongOrNull() ?: text?.toLongOrNull() ?: text?.let {
            runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(it)?.time?.div(1000) }.getOrNull()
        } ?: return 0L
        return sec + EpgManager.offsetSec
    }
}
