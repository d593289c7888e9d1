/*
 * Immutable value grouping a device's mac, duid, model and OS version strings.
 */
package com.brivetor.player.data

data class DeviceInfo(
    val mac: String,
    val duid: String,
    val model: String,
    val osVersion: String
)
