/*
 * Waits ten seconds of buffering, then falls back to the VLC player.
 */
package com.brivetor.player.ui.phone

import kotlinx.coroutines.delay

internal suspend fun PhonePlayerActivity.awaitBufferThenFallback() {
    delay(10_000L)
    fallbackToVlc("buffering 10000ms")
}
