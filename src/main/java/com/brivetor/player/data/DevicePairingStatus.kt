/*
 * Pairing result; deviceToken and playlist are nullable and default to null.
 */
package com.brivetor.player.data

data class DevicePairingStatus(
    val paired: Boolean,
    val deviceToken: String? = null,
    val playlist: PlaylistData? = null
)
