/*
 * Records a playback position and duration with its update time.
 */
package com.brivetor.player.data

data class PlaybackProgress(
    val position: Long,
    val duration: Long,
    val updatedAt: Long,
)
