/*
 * Wraps two playback engines behind one NativePlayer, routing every call to whichever engine is
 * active and re-sending its events to one outside listener. The engine is chosen from a stored
 * preference and a device check; in auto mode an ExoPlayer error, undecodable tracks or a
 * buffering stall moves the current stream to libVLC once. Callers are expected to call open, then
 * prepareAsync, then play. The URL, play state, last position, user agent, display mode, subtitle
 * silence and both delays are kept here so they can be pushed into a new engine after any switch.
 */
package com.brivetor.player.player

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks
import androidx.media3.container.NalUnitUtil

import com.brivetor.player.firebase.FirebaseKit
import com.brivetor.player.firebase.RemoteConfigManager

/**
 * Composite player that orchestrates [ExoPlayerImpl] and [VlcPlayerImpl].
 *
 * - Defaults to ExoPlayer unless the device is flagged to force libVLC.
 * - Automatically falls back to libVLC if ExoPlayer fails, stalls, or undecodable tracks
 *   are detected (e.g. interlaced H.264).
 * - Allows manual engine preference selection ("auto", "exo", "vlc").
 * - Handles engine switching while keeping the play state, position and player settings.
 */
class HybridPlayer(
    private val context: Context,
    private val container: ViewGroup,
    private val prefs: SharedPreferences,
) : NativePlayer {

    /**
     * Main-looper handler that runs the stall timer; every path that ends or changes playback
     * removes the pending runnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires after the remotely configured stall delay and checks the fallback policy again,
     * because the engine, stream or preference may have changed while it waited.
     */
    private val stallRunnable = Runnable {
        val player = activePlayer ?: return@Runnable
        if (shouldFallbackToVlc(player)) {
            triggerFallback("stalled ${STALL_FALLBACK_MS}ms")
        }
    }

    private var exoPlayer: ExoPlayerImpl? = null
    private var vlcPlayer: VlcPlayerImpl? = null
    private var activePlayer: NativePlayer? = null
    private var externalListener: PlayerEventListener? = null

    // ── State tracking ──
    private var currentUrl = ""
    private var currentDisplayMethod = "PLAYER_DISPLAY_MODE_LETTER_BOX"
    private var currentUserAgent = "IPTVSmartersPlayer"
    private var lastKnownPositionMs = 0L
    private var isPlayingState = false
    /**
     * Set by triggerFallback and cleared only by open, so each URL can fall back at most once.
     */
    private var hasFallenBackForCurrentStream = false
    private var isSilentSubtitle = false

    // ── Deferred prep callbacks (stored during transitions) ──
    private var pendingPreparedCb: (() -> Unit)? = null
    /**
     * Holds the caller's prepareAsync callbacks so that a fallback can still complete that
     * caller's prepare with the switched engine's result.
     */
    private var pendingPrepareErrCb: ((String) -> Unit)? = null

    // Audio-delay preference (in ms)
    var audioDelayMs: Long = 0L
        private set
    // Subtitle-delay preference (in ms)
    var subtitleDelayMs: Long = 0L
        private set

    /**
     * The delays are read before an engine is chosen, but no engine is attached or opened here;
     * settings reach it on the first open.
     */
    init {
        audioDelayMs = prefs.getLong(PREF_AUDIO_DELAY, 0L)
        subtitleDelayMs = prefs.getLong(PREF_SUB_DELAY, 0L)
        selectInitialPlayer()
    }

    /**
     * Engines are created lazily and cached, so the passthrough value in force at creation time is
     * the one each engine keeps.
     */
    private fun getExo(): ExoPlayerImpl =
        exoPlayer ?: ExoPlayerImpl(context, container, passthrough).also { exoPlayer = it }

    private fun getVlc(): VlcPlayerImpl =
        vlcPlayer ?: VlcPlayerImpl(context, container, passthrough).also { vlcPlayer = it }

    private fun selectInitialPlayer() {
        val target = resolveTargetPlayer(enginePref)
        activePlayer = target
        setupListener(target)
    }

    /**
     * Each listener captures the engine it is set on, so the fallback checks below test that
     * engine's name rather than whatever is active at the time.
     */
    private fun setupListener(player: NativePlayer) {
        player.setEventListener(object : PlayerEventListener {
            override fun onBufferingStart() {
                // The old timer is removed before posting, so repeated buffering starts never
                // queue more than one stall check.
                if (shouldFallbackToVlc(player)) {
                    handler.removeCallbacks(stallRunnable)
                    handler.postDelayed(stallRunnable, RemoteConfigManager.stallFallbackMs(context))
                }
                externalListener?.onBufferingStart()
            }

            override fun onBufferingComplete() {
                // Any finished buffering cancels the pending stall check, so only one
                // uninterrupted stall longer than the delay triggers fallback.
                handler.removeCallbacks(stallRunnable)
                externalListener?.onBufferingComplete()
            }

            override fun onSubtitleChange(durationMs: Long, text: String) {
                externalListener?.onSubtitleChange(durationMs, text)
            }

            override fun onCurrentPlayTime(playTimeMs: Long) {
                lastKnownPositionMs = playTimeMs
                externalListener?.onCurrentPlayTime(playTimeMs)
            }

            override fun onError(msg: String) {
                Log.w(TAG, "Player (${player.engineName}) error: $msg")
                // When fallback is taken the outside listener gets no error, only onEngineSwitched
                // from triggerFallback.
                if (shouldFallbackToVlc(player)) {
                    triggerFallback(msg)
                } else {
                    externalListener?.onError(msg)
                }
            }

            override fun onUndecodableTracks() {
                // This event is not forwarded; when fallback is not allowed it is dropped.
                if (shouldFallbackToVlc(player)) {
                    triggerFallback("undecodable audio/video track")
                }
            }

            override fun onEngineSwitched(engineName: String) {
                externalListener?.onEngineSwitched(engineName)
            }

            override fun onStreamCompleted() {
                externalListener?.onStreamCompleted()
            }

            override fun onVideoFrameRate(frameRate: Float) {
                externalListener?.onVideoFrameRate(frameRate)
            }
        })
    }

    /**
     * Fallback policy: only in `auto` mode, only while ExoPlayer is active, at most once
     * per stream, and only when a stream is loaded.
     */
    private fun shouldFallbackToVlc(player: NativePlayer): Boolean =
        enginePref == ENGINE_AUTO &&
            player.engineName == ENGINE_EXO &&
            !hasFallenBackForCurrentStream &&
            !currentUrl.isBlank()

    /**
     * Swaps engines with no effect when the target is already active, and only reloads the stream
     * when openStream is true and a URL is set.
     */
    private fun switchPlayer(newPlayer: NativePlayer, openStream: Boolean) {
        val oldPlayer = activePlayer
        if (oldPlayer == newPlayer) return

        val resumePos = lastKnownPositionMs
        // Both values are taken before the old engine is stopped, since stopping changes its
        // reported state.
        val wasPlaying = isPlayingState || oldPlayer?.getState() == "PLAYING"

        oldPlayer?.stop()
        oldPlayer?.detach()

        activePlayer = newPlayer
        setupListener(newPlayer)

        // A new engine is only attached to the view when a stream is loaded; with no URL the swap
        // just changes which engine later calls reach.
        if (currentUrl.isNotBlank()) {
            newPlayer.attach()
        }
        // Settings are pushed before open so the user agent and delays apply to the first request
        // and frames.
        applyPlayerSettings(newPlayer)

        if (openStream && currentUrl.isNotBlank()) {
            newPlayer.open(currentUrl)
            newPlayer.prepareAsync(
                onPrepared = {
                    if (wasPlaying) {
                        newPlayer.play()
                    }
                    // Playback starts before seeking; a paused stream keeps its place too. Positions
                    // of 1000 ms or less are not restored, so the stream restarts from the beginning.
                    if (resumePos > 1000L) {
                        // Example: a stream at 95000 ms that falls back is reopened in libVLC,
                        // played if it was playing, then sought to 95000.
                        newPlayer.seekTo(resumePos, {}, {})
                    }
                    pendingPreparedCb?.invoke()
                    pendingPreparedCb = null
                },
                onError = { err ->
                    Log.e(TAG, "Switched player (${newPlayer.engineName}) also failed: $err")
                    pendingPrepareErrCb?.invoke(err)
                    pendingPrepareErrCb = null
                    externalListener?.onError(err)
                },
            )
        }
    }

    /** One-shot ExoPlayer → VLC fallback for the current [currentUrl]. */
    private fun triggerFallback(reason: String) {
        // The flag is set before switching so that errors from the reopened stream cannot start
        // another fallback.
        handler.removeCallbacks(stallRunnable)
        hasFallenBackForCurrentStream = true
        Log.w(TAG, "ExoPlayer failed ($reason). Auto-falling back to libVLC at position $lastKnownPositionMs ms")
        FirebaseKit.logNonFatal(TAG, "fallback_to_vlc:$reason")
        switchPlayer(getVlc(), openStream = true)
        externalListener?.onEngineSwitched(ENGINE_VLC)
    }

    override val engineName: String
        get() = activePlayer?.engineName ?: "hybrid"

    // ── NativePlayer: Core methods delegating to [activePlayer] ──

    override fun attach() {
        activePlayer?.attach()
    }

    override fun close() {
        handler.removeCallbacks(stallRunnable)
        isPlayingState = false
        exoPlayer?.close()
        exoPlayer = null
        vlcPlayer?.close()
        vlcPlayer = null
        activePlayer = null
    }

    override fun detach() {
        activePlayer?.detach()
    }

    override fun getCurrentStreamInfoJson(): String = activePlayer?.getCurrentStreamInfoJson() ?: "[]"

    /**
     * After close there is no engine, so the last reported or sought position is returned instead.
     */
    override fun getCurrentTime(): Long = activePlayer?.getCurrentTime() ?: lastKnownPositionMs

    override fun getDuration(): Long = activePlayer?.getDuration() ?: 0L

    override fun getState(): String = activePlayer?.getState() ?: "NONE"

    override fun getTotalTrackInfoJson(): String = activePlayer?.getTotalTrackInfoJson() ?: "[]"

    /**
     * Clears per-stream state and resolves the engine again, so a changed preference or device
     * rule takes effect on the next stream.
     */
    override fun open(url: String) {
        handler.removeCallbacks(stallRunnable)
        currentUrl = url
        lastKnownPositionMs = 0L
        hasFallenBackForCurrentStream = false
        isPlayingState = false

        // Resolve target engine before opening.
        val target = resolveTargetPlayer(enginePref)

        if (target != activePlayer) {
            // The previous engine is stopped and detached before the new one takes the view;
            // instances are cached, not closed.
            oldPlayerCleanup()
            activePlayer = target
            setupListener(target)
        }
        activePlayer?.attach()
        activePlayer?.let { applyPlayerSettings(it) }
        activePlayer?.open(url)
    }

    override fun pause() {
        isPlayingState = false
        activePlayer?.pause()
    }

    override fun play() {
        isPlayingState = true
        activePlayer?.play()
    }

    override fun prepareAsync(onPrepared: () -> Unit, onError: (String) -> Unit) {
        pendingPreparedCb = onPrepared
        pendingPrepareErrCb = onError

        // With no engine the error callback runs at once, while the stored pending callbacks stay
        // set.
        val player = activePlayer ?: run {
            onError("No active player")
            return
        }

        player.prepareAsync(
            onPrepared = {
                pendingPreparedCb = null
                pendingPrepareErrCb = null
                onPrepared()
            },
            onError = { err ->
                if (shouldFallbackToVlc(player)) {
                    // The caller's onError is not called; the pending callbacks are answered later
                    // by the switched engine's prepare result.
                    triggerFallback(err)
                } else {
                    pendingPreparedCb = null
                    pendingPrepareErrCb = null
                    onError(err)
                }
            },
        )
    }

    override fun seekTo(positionMs: Long, onComplete: () -> Unit, onError: (String) -> Unit) {
        // Recorded at once so that a fallback before the next time update resumes from the
        // requested spot.
        lastKnownPositionMs = positionMs
        activePlayer?.seekTo(positionMs, onComplete, onError)
    }

    override fun setDisplayMethod(mode: String) {
        currentDisplayMethod = mode
        activePlayer?.setDisplayMethod(mode)
    }

    override fun setEventListener(listener: PlayerEventListener?) {
        externalListener = listener
    }

    override fun setSelectTrack(type: String, index: Int) {
        activePlayer?.setSelectTrack(type, index)
    }

    override fun setSilentSubtitle(value: Boolean) {
        isSilentSubtitle = value
        activePlayer?.setSilentSubtitle(value)
    }

    override fun setStreamingProperty(prop: String, value: String) {
        // Only the user agent is remembered, case-insensitively, and reapplied after a switch;
        // other properties reach only the current engine.
        if (prop.equals("USER_AGENT", ignoreCase = true)) {
            currentUserAgent = value
        }
        activePlayer?.setStreamingProperty(prop, value)
    }

    override fun stop() {
        // The URL is kept, so a later engine change can still reopen the stream.
        handler.removeCallbacks(stallRunnable)
        isPlayingState = false
        activePlayer?.stop()
    }

    // ── Hybrid-specific helpers ──

    private fun oldPlayerCleanup() {
        activePlayer?.stop()
        activePlayer?.detach()
    }

    /**
     * Replays everything this class stores; called on open and on every switch.
     */
    private fun applyPlayerSettings(player: NativePlayer) {
        player.setStreamingProperty("USER_AGENT", currentUserAgent)
        player.setDisplayMethod(currentDisplayMethod)
        player.setSilentSubtitle(isSilentSubtitle)
        player.setAudioDelay(audioDelayMs)
        player.setSubtitleDelay(subtitleDelayMs)
    }

    /**
     * Any value other than "vlc" or "exo", including "auto", is decided by the remote device rule.
     */
    private fun resolveTargetPlayer(pref: String): NativePlayer =
        when (pref) {
            ENGINE_VLC -> getVlc()
            ENGINE_EXO -> getExo()
            else -> if (RemoteConfigManager.shouldForceVlcForDevice(context)) getVlc() else getExo()
        }

    // ── Preferences ──

    /** User-controlled default engine: one of [ENGINE_AUTO], [ENGINE_EXO], [ENGINE_VLC]. */
    var enginePref: String
        get() = prefs.getString(PREF_KEY_ENGINE, ENGINE_AUTO) ?: ENGINE_AUTO
        set(value) {
            // Input is normalised: "VLC" becomes "vlc", and an unknown value such as "foo" is
            // stored as "auto".
            val clean = when (value.lowercase()) {
                ENGINE_EXO -> ENGINE_EXO
                ENGINE_VLC -> ENGINE_VLC
                else -> ENGINE_AUTO
            }
            prefs.edit().putString(PREF_KEY_ENGINE, clean).apply()
            Log.i(TAG, "Player engine preference set to: $clean")

            // Resolve target engine based on new preference
            val target = resolveTargetPlayer(clean)

            // Changing the preference during playback switches engines live and reopens the
            // current stream at its last position.
            if (target != activePlayer) {
                switchPlayer(target, openStream = true)
            }
        }

    /** "Audio pass-through" preference, handed to each engine when it is created. */
    var passthrough: Boolean
        get() = prefs.getBoolean(PREF_PASSTHROUGH, true)
        set(value) = prefs.edit().putBoolean(PREF_PASSTHROUGH, value).apply()

    /**
     * The delay is stored, saved to preferences, sent to the active engine and replayed into any
     * engine switched in later.
     */
    override fun setAudioDelay(ms: Long) {
        audioDelayMs = ms
        prefs.edit().putLong(PREF_AUDIO_DELAY, ms).apply()
        activePlayer?.setAudioDelay(ms)
    }

    /**
     * Same flow as the audio delay, using the subtitle key.
     */
    override fun setSubtitleDelay(ms: Long) {
        subtitleDelayMs = ms
        prefs.edit().putLong(PREF_SUB_DELAY, ms).apply()
        activePlayer?.setSubtitleDelay(ms)
    }

    companion object {
        private const val TAG = "HybridPlayer"

        /**
         * Nominal buffering stall (ms) reported in the fallback reason; the actual delay
         * comes from [RemoteConfigManager.stallFallbackMs].
         */
        const val STALL_FALLBACK_MS = 10_000L

        /**
         * Pre-flight capability probe: returns true if [tracks] contain audio or video
         * groups none of which ExoPlayer reports as supported, or interlaced H.264 video.
         * Such streams are routed through libVLC instead.
         */
        fun exoCantDecode(tracks: Tracks): Boolean {
            // A track type is flagged only if it has groups and none of them is supported,
            // capability limits allowed. Example: a single unsupported audio group returns true,
            // but if a second, supported audio group exists, this check passes.
            for (type in listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO)) {
                val groups = tracks.groups.filter { it.type == type }
                if (groups.isEmpty()) continue
                if (groups.none { it.isSupported(true) }) return true
            }
            // Also flag interlaced H.264 even when the group reports "supported".
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_VIDEO) continue
                // Only the first format of each video group is inspected.
                val format = group.getTrackFormat(0)
                if (isInterlacedH264(format)) return true
            }
            return false
        }

        /**
         * Returns true if [format] is H.264 whose SPS has `frameMbsOnlyFlag` cleared,
         * i.e. interlaced coding.
         */
        private fun isInterlacedH264(format: Format): Boolean {
            if (format.sampleMimeType != "video/avc") return false
            val sps = format.initializationData.firstOrNull() ?: return false
            // Skip a 3- or 4-byte Annex-B start code (00 00 01 / 00 00 00 01) if present.
            val offset = when {
                // Example: bytes 00 00 01 67 give offset 3, bytes 00 00 00 01 67 give offset 4,
                // and data starting with the NAL header gives offset 0.
                sps.size > 3 && sps[2].toInt() == 0x01 -> 3
                sps.size > 4 && sps[3].toInt() == 0x01 -> 4
                else -> 0
            }
            return try {
                val parsed = NalUnitUtil.parseSpsNalUnit(sps, offset, sps.size)
                // A cleared frameMbsOnlyFlag means fields may be coded, so the stream counts as
                // interlaced.
                !parsed.frameMbsOnlyFlag
            } catch (_: Exception) {
                // An unparseable SPS is treated as progressive.
                false
            }
        }

        /**
         * Keys in the SharedPreferences passed to the constructor; engine values are stored
         * lowercase.
         */
        const val PREF_KEY_ENGINE = "iptv_player_engine"
        const val PREF_AUDIO_DELAY = "audio_delay_ms"
        const val PREF_SUB_DELAY = "subtitle_delay_ms"
        const val PREF_PASSTHROUGH = "audio_passthrough"

        /**
         * Besides naming engines, "auto" is the only value under which fallback can happen.
         */
        const val ENGINE_AUTO = "auto"
        const val ENGINE_EXO = "exo"
        const val ENGINE_VLC = "vlc"
    }
}
