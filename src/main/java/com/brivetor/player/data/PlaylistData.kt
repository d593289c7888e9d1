/*
 * Describes one playlist by type, URL, optional credentials and name.
 */
package com.brivetor.player.data

data class PlaylistData(
    val type: String,
    val url: String?,
    val username: String?,
    val password: String?,
    val name: String? = null,
)
