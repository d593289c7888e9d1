/*
 * Sleep timer: after the given minutes, pauses the main player and VLC if present, then calls
 * finishNoAd.
 */
package com.brivetor.player.ui.phone

import kotlinx.coroutines.delay

internal suspend fun PhonePlayerActivity.sleepThenPause(min: Int) {
    delay(min * 60_000L)
    player.pause()
    vlc?.pause()
    finishNoAd()
}
