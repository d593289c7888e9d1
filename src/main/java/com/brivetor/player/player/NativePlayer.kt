package com.brivetor.player.player

/**
 * The common native video player interface.
 */
interface NativePlayer {

    val engineName: String

    // ── Lifecycle ────────────────────────────────────────────────────────────

    fun attach()

    fun detach()

    fun close()

    // ── Content ──────────────────────────────────────────────────────────────

    fun open(url: String)

    /**
     * Prepare is asynchronous, so its outcome arrives through one of the two callbacks rather than
     * a return value.
     */
    fun prepareAsync(onPrepared: () -> Unit, onError: (String) -> Unit)

    // ── Transport ────────────────────────────────────────────────────────────

    fun play()

    fun pause()

    fun stop()

    /**
     * The position is in milliseconds. Completion and failure use the same callback types as
     * prepareAsync.
     */
    fun seekTo(positionMs: Long, onComplete: () -> Unit, onError: (String) -> Unit)

    // ── Queries ──────────────────────────────────────────────────────────────

    fun getCurrentTime(): Long

    fun getDuration(): Long

    fun getState(): String

    fun getTotalTrackInfoJson(): String

    fun getCurrentStreamInfoJson(): String

    /** Select track [index] of [type]. */
    fun setSelectTrack(type: String, index: Int)

    fun setSilentSubtitle(silent: Boolean)

    /**
     * Optional for implementers: the default body ignores the value.
     */
    fun setSubtitleDelay(ms: Long) {}

    /**
     * Optional like the subtitle delay, with a default that ignores the value.
     */
    fun setAudioDelay(ms: Long) {}

    /** Set [name] to [value] on the underlying stream. */
    fun setStreamingProperty(name: String, value: String)

    fun setDisplayMethod(method: String)

    // ── Event wiring ─────────────────────────────────────────────────────────

    fun setEventListener(listener: PlayerEventListener?)
}
