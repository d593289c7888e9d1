package com.brivetor.player.player

/**
 * Receives engine events once it is registered through NativePlayer.setEventListener.
 */
interface PlayerEventListener {

    /** Subtitle text changed. */
    fun onSubtitleChange(durationMs: Long, text: String)

    /** Current playhead advanced. */
    fun onCurrentPlayTime(timeMs: Long)

    /** Some tracks could not be decoded. */
    fun onUndecodableTracks() {}

    /** Stream buffering started. */
    fun onBufferingStart()

    /** Buffering finished. */
    fun onBufferingComplete()

    /** Engine reached end of stream. */
    fun onStreamCompleted()

    /** Player error. */
    fun onError(reason: String)

    /** Measured video frame rate (fps). */
    fun onVideoFrameRate(fps: Float) {}

    /** The active engine became [engine]. */
    fun onEngineSwitched(engine: String)
}
