/*
 * Plain value for a license check result, defaulting to one concurrent stream.
 */
package com.brivetor.player.data

data class LicenseResponse(
    val valid: Boolean,
    val expiresAt: String? = null,
    val maxConcurrentStreams: Int = 1,
    val initCode: String? = null
)
