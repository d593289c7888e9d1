/*
 * Holds a device lookup result: found flag, name, token and optional playlists.
 */
package com.brivetor.player.data

data class ExistingDeviceData(
    val found: Boolean,
    val deviceName: String,
    val deviceToken: String,
    val playlist: PlaylistData? = null,
    val playlists: List<PlaylistData>? = null
)
