/*
 * Gson fills each episode from its JSON keys, and any key the panel leaves out keeps the
 * constructor default shown here.
 */
package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** An episode of get_series_info's episodes map. */
data class XtreamEpisode(
    @SerializedName("id") val id: Any? = null,
    @SerializedName("episode_num") val episodeNum: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("info") val info: Info? = null,
) {
    /**
     * Uses the shared idString extension, so callers always get a String for the id.
     */
    val idString: String get() = id.idString()

    data class Info(
        @SerializedName("duration") val duration: String? = null,
        @SerializedName("movie_image") val movieImage: String? = null,
    )
}
