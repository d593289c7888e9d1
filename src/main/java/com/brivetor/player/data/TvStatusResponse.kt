/*
 * Reports whether pairing finished, with an optional token and single or multiple playlists.
 */
package com.brivetor.player.data

data class TvStatusResponse(
    val paired: Boolean,
    val deviceToken: String? = null,
    val playlist: PlaylistData? = null,
    val playlists: List<PlaylistData>? = null
)
