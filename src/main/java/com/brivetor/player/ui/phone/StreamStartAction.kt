/*
 * Starts playback state: for saved positions beyond ten seconds it first asks VLC to seek there
 * with no-op callbacks, then calls onStreamReady on the activity.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.player.VlcPlayerImpl

internal class StreamStartAction(
    private val resumeMs: Long,
    private val vlc: VlcPlayerImpl,
    private val activity: PhonePlayerActivity,
) : () -> Unit {
    override fun invoke() {
        // Positions of ten seconds or less start from the beginning; for example, 8000 ms skips
        // the seek.
        if (resumeMs > 10_000L) {
            vlc.seekTo(resumeMs, SeekCompleteCallback, SeekErrorCallback)
        }
        activity.onStreamReady()
    }
}
