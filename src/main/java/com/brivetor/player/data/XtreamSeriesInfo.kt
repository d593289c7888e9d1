/*
 * Gson builds this answer from its JSON keys: the show's details go into info, the season list
 * into seasons, and the episode lists into a map keyed by the season number as text, for example
 * "1" for season one.
 */
package com.brivetor.player.data

import com.google.gson.annotations.SerializedName

/** The panel's get_series_info answer; episodes are keyed by season number. */
data class XtreamSeriesInfo(
    @SerializedName("info") val info: Info? = null,
    @SerializedName("seasons") val seasons: List<XtreamSeriesSeason>? = null,
    @SerializedName("episodes") val episodes: Map<String, List<XtreamEpisode>> = emptyMap(),
) {
    /**
     * Every field is nullable, so a detail the panel leaves out stays null.
     */
    data class Info(
        @SerializedName("name") val name: String? = null,
        @SerializedName("cover") val cover: String? = null,
        @SerializedName("plot") val plot: String? = null,
        @SerializedName("cast") val cast: String? = null,
        @SerializedName("director") val director: String? = null,
        @SerializedName("genre") val genre: String? = null,
        @SerializedName("releaseDate") val releaseDate: String? = null,
        @SerializedName("rating") val rating: String? = null,
        @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    )
}
