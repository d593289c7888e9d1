/*
 * Gson builds this answer from its JSON keys: info holds the film's descriptive fields and
 * movieData its container extension, and either object stays null when the panel leaves it out.
 */
package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** The panel's get_vod_info answer. */
data class XtreamVodInfo(
    @SerializedName("info") val info: Info? = null,
    @SerializedName("movie_data") val movieData: MovieData? = null,
) {
    /**
     * Keys are matched exactly as written, for example releasedate in lower case and cover_big for
     * the large cover.
     */
    data class Info(
        @SerializedName("name") val name: String? = null,
        @SerializedName("genre") val genre: String? = null,
        @SerializedName("releasedate") val releaseDate: String? = null,
        @SerializedName("rating") val rating: String? = null,
        @SerializedName("duration") val duration: String? = null,
        @SerializedName("director") val director: String? = null,
        @SerializedName("cast") val cast: String? = null,
        @SerializedName("plot") val plot: String? = null,
        @SerializedName("cover_big") val coverBig: String? = null,
        @SerializedName("movie_image") val movieImage: String? = null,
    )

    /**
     * Only container_extension is read from movie_data; Gson skips any other key in that object.
     */
    data class MovieData(
        @SerializedName("container_extension") val containerExtension: String? = null,
    )
}
