/*
 * Holds one device's id, plus an optional friendly name and device type.
 */
package com.brivetor.player.data

data class TvDevice(
    val id: String,
    val friendlyName: String?,
    val deviceType: String?
)
