/*
 * Holds a success flag and a heartbeat interval that defaults to 30.
 */
package com.brivetor.player.data

class StreamResponse(
    val success: Boolean,
    val heartbeatInterval: Int = 30
)
