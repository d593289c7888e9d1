/*
 * Holds an optional list of PlaylistData, which defaults to null.
 */
package com.brivetor.player.data

data class PlaylistsResponse(val playlists: List<PlaylistData>? = null)
