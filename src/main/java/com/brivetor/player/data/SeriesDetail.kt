/*
 * Holds one series' metadata and season bundles; the episode total is derived from the seasons
 * rather than stored.
 */
package com.brivetor.player.data

data class SeriesDetail(
    val id: String,
    val name: String,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val backdrop: List<String> = emptyList(),
    val seasons: List<SeriesSeasonBundle> = emptyList(),
) {
    /**
     * Recomputed on every read: seasons with 10 and 8 episodes give 18, and an empty season list
     * gives 0.
     */
    val totalEpisodes: Int get() = seasons.sumOf { it.episodes.size }
}
