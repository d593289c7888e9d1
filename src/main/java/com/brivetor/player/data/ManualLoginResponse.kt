/*
 * Plain value for a manual login reply carrying an optional token and one or more playlists.
 */
package com.brivetor.player.data

data class ManualLoginResponse(
    val success: Boolean,
    val deviceToken: String? = null,
    val playlist: PlaylistData? = null,
    val playlists: List<PlaylistData>? = null
)
