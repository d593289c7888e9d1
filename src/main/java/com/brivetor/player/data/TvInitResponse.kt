/*
 * Carries a pairing code, its nonce, expiry, and optional existing-device data.
 */
package com.brivetor.player.data

data class TvInitResponse(
    val code: String,
    val pairingNonce: String,
    val expiresIn: Int,
    val existingDevice: ExistingDeviceData? = null
)
