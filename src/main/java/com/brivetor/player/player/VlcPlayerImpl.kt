/*
 * Plays a URL through libVLC into a VLCVideoLayout hosted in a container view, behind the
 * NativePlayer interface. open() resets the per-stream state, creates the LibVLC instance and
 * MediaPlayer on first use, bumps openCount and assigns the new media. prepareAsync() then starts
 * playback, and the first Playing, Buffering or TimeChanged event fires the one-shot prepared
 * callback, while EncounteredError fires the error callback instead. libVLC events are posted to
 * the main looper, where handleEvent updates currentState and the cached time and length that the
 * getters read. Stopping and releasing native objects is queued on one background thread, and
 * close() clears the fields first so a later open() builds fresh objects.
 */
package com.brivetor.player.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import com.brivetor.player.utils.UrlUtils

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * libVLC-backed implementation of [NativePlayer].
 *
 * Renders into a [VLCVideoLayout] hosted in [container].
 * The `passthrough` flag enables SPDIF output.
 */
class VlcPlayerImpl(
    private val context: Context,
    private val container: ViewGroup,
    private val passthrough: Boolean = false
) : NativePlayer {

    override val engineName: String = "vlc"

    /**
     * These are null until open() or prepareAsync() creates them lazily, and close() sets them
     * back to null.
     */
    private var libVlc: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    private var vlcLayout: VLCVideoLayout? = null

    private var eventListener: PlayerEventListener? = null
    /**
     * The two prepare callbacks are a one-shot pair: whichever event resolves the prepare clears
     * both, so at most one of them runs per prepareAsync().
     */
    private var onPreparedCb: (() -> Unit)? = null
    private var onPrepareErrCb: ((String) -> Unit)? = null
    /**
     * The delays are kept in milliseconds and multiplied by 1000 for libVLC's microsecond API, for
     * example 250 ms becomes 250000. They are reapplied on every Playing event, so a delay set
     * before the player exists still takes effect.
     */
    private var audioDelayMs: Long = 0
    private var subtitleDelayMs: Long = 0
    private var isSilentSub: Boolean = false
    /**
     * Holds one of "NONE", "IDLE", "PLAYING" or "PAUSED" and is returned verbatim by getState().
     */
    private var currentState: String = "NONE"
    /**
     * Used as the HTTP user agent only when the URL carries no User-Agent header of its own.
     */
    private var userAgent: String = "IPTVSmartersPlayer"
    private var isPreparedReported: Boolean = false
    private var fpsReported: Boolean = false
    private var isAttached: Boolean = false
    private var currentUrl: String = ""

    /* Last time / length delivered by libVLC events. `currentTime` and
     * `duration` prefer these cached values over querying the native player. */
    @Volatile private var cachedTimeMs: Long = 0
    @Volatile private var cachedLengthMs: Long = 0
    /** Single background thread for stopping and releasing libVLC objects
     *  so the UI thread never blocks on these native calls. The thread ends when idle. */
    private val vlcReleaseExecutor = ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }
    /** Counts open() calls: events and queued stops of an earlier stream are dropped. */
    @Volatile private var openCount = 0

    /**
     * Both libVLC events and seek completions are delivered through this main-thread handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starting at -1000 lets the first TimeChanged at t=0 pass the throttle, because |0 - (-1000)|
     * = 1000, which is at least 900.
     */
    private var lastEmittedTimeMs: Long = -1000

    /**
     * Only the layout is built here; native libVLC objects wait for open() or prepareAsync().
     */
    init {
        createViews()
    }

    /**
     * Stops the player before releasing it, and releases the player before the LibVLC instance it
     * was created from.
     */
    private fun releaseAll(mp: MediaPlayer?, lv: LibVLC?) {
        /* Best-effort teardown, run on vlcReleaseExecutor. */
        try {
            mp?.stop()
            mp?.release()
            lv?.release()
        } catch (e: Exception) {}
    }

    /**
     * This is idempotent, so the same layout is reused across every detach() and attach() cycle.
     */
    private fun createViews() {
        if (vlcLayout == null) {
            vlcLayout = VLCVideoLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
    }

    /**
     * The options are fixed when LibVLC is constructed: RTSP over TCP, a 3000 ms network cache and
     * blend deinterlacing, plus SPDIF output when passthrough is set.
     */
    private fun ensureLibVlc(): LibVLC {
        libVlc?.let { return it }
        val opts = arrayListOf(
            "--rtsp-tcp",
            "--network-caching=3000",
            "--deinterlace=1",
            "--deinterlace-mode=blend"
        )
        if (passthrough) {
            opts.add("--spdif")
        }
        val vlc = LibVLC(context, opts)
        libVlc = vlc
        return vlc
    }

    /**
     * If the layout already exists, the new player attaches to it at once. The listener installed
     * here relies on postEvent's default openCount, which is read when the event fires and
     * therefore always matches, so until open() replaces it, only the player-identity check
     * filters events.
     */
    private fun ensureMediaPlayer(): MediaPlayer {
        mediaPlayer?.let { return it }
        val vlc = ensureLibVlc()
        val mp = MediaPlayer(vlc).apply {
            setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT)
            setEventListener { event -> postEvent(event, this@apply) }
            vlcLayout?.let { attachViews(it, null, false, true) }
        }
        mediaPlayer = mp
        return mp
    }

    // libVLC events are handled on the main thread.
    private fun postEvent(event: MediaPlayer.Event, mp: MediaPlayer, opened: Int = openCount) {
        // Only the player in use handles an event, and only for the stream it was raised for: an
        // event that lands after close(), or after a newer open(), is dropped.
        handler.post { if (mp === mediaPlayer && opened == openCount) handleEvent(event, mp) }
    }

    /**
     * This runs on the main thread, and only for events that postEvent did not drop.
     */
    private fun handleEvent(event: MediaPlayer.Event, mp: MediaPlayer) {
        when (event.type) {
            // Playing reapplies the stored delays, because they may have been set while no player
            // existed.
            MediaPlayer.Event.Playing -> {
                mp.setAudioDelay(audioDelayMs * 1000)
                mp.setSpuDelay(subtitleDelayMs * 1000)
                reportFrameRate(mp)
                currentState = "PLAYING"
                // Update the cached length via getter so getDuration()
                // returns a real value even if no LengthChanged fires.
                val len = mp.length
                if (len > 0) cachedLengthMs = len
                eventListener?.onBufferingComplete()
                // Playing, Buffering and TimeChanged all resolve a pending prepare.
                // isPreparedReported makes sure only the first of them calls it.
                if (!isPreparedReported) {
                    val cb = onPreparedCb
                    if (cb != null) {
                        isPreparedReported = true
                        onPreparedCb = null
                        onPrepareErrCb = null
                        cb()
                    }
                }
            }
            MediaPlayer.Event.Paused -> {
                currentState = "PAUSED"
            }
            MediaPlayer.Event.Stopped -> {
                currentState = "IDLE"
            }
            MediaPlayer.Event.EndReached -> {
                currentState = "IDLE"
                eventListener?.onStreamCompleted()
            }
            // While a prepare is pending, the error goes to its error callback and clears both
            // callbacks. Otherwise it goes to the listener's onError.
            MediaPlayer.Event.EncounteredError -> {
                currentState = "NONE"
                val pcb = onPrepareErrCb
                if (pcb != null) {
                    onPreparedCb = null
                    onPrepareErrCb = null
                    pcb("libVLC playback error")
                } else {
                    eventListener?.onError("libVLC playback error")
                }
            }
            // A buffering percentage below 100 reports start, and exactly 100 reports complete.
            // Even a 0% Buffering event resolves a pending prepare.
            MediaPlayer.Event.Buffering -> {
                if (event.buffering < 100f) eventListener?.onBufferingStart()
                else eventListener?.onBufferingComplete()
                if (!isPreparedReported) {
                    val cb = onPreparedCb
                    if (cb != null) {
                        isPreparedReported = true
                        onPreparedCb = null
                        onPrepareErrCb = null
                        cb()
                    }
                }
            }
            // Negative times are not cached, but they still pass through the throttle below.
            MediaPlayer.Event.TimeChanged -> {
                val t = event.timeChanged
                if (t >= 0) cachedTimeMs = t
                reportFrameRate(mp)
                // Fall back: grab length whenever we have one and cache empty.
                if (cachedLengthMs <= 0) {
                    val len = mp.length
                    if (len > 0) cachedLengthMs = len
                }
                // Throttle currentPlayTime to ~1/sec
                if (kotlin.math.abs(t - lastEmittedTimeMs) >= 900) {
                    // For example, after emitting at 1000, a tick at 1500 (a difference of 500) is
                    // skipped and a tick at 1900 is emitted. seekTo also sets this value, so the
                    // seek target itself is not re-emitted.
                    lastEmittedTimeMs = t
                    eventListener?.onCurrentPlayTime(t)
                }
                // TimeChanged also counts as a "playback started" signal.
                if (!isPreparedReported) {
                    val cb = onPreparedCb
                    if (cb != null) {
                        isPreparedReported = true
                        onPreparedCb = null
                        onPrepareErrCb = null
                        cb()
                    }
                }
            }
            MediaPlayer.Event.LengthChanged -> {
                val l = event.lengthChanged
                if (l > 0) cachedLengthMs = l
            }
            // The frame rate may only become known once video output exists, so it is retried on
            // Vout, Playing and TimeChanged.
            MediaPlayer.Event.Vout -> {
                reportFrameRate(mp)
            }
        }
    }

    /**
     * This reports once per stream, because open() resets fpsReported. For example, 30000/1001 is
     * reported as about 29.97.
     */
    private fun reportFrameRate(mp: MediaPlayer) {
        if (fpsReported) return
        val track: IMedia.VideoTrack = mp.currentVideoTrack ?: return
        val num = track.frameRateNum
        val den = track.frameRateDen
        if (num > 0 && den > 0) {
            fpsReported = true
            eventListener?.onVideoFrameRate(num.toFloat() / den.toFloat())
        }
    }

    /**
     * Call this before prepareAsync(). It does not start playback; it only replaces the media on
     * the reused player.
     */
    override fun open(url: String) {
        currentUrl = url
        currentState = "IDLE"
        isPreparedReported = false
        fpsReported = false
        cachedTimeMs = 0
        cachedLengthMs = 0
        lastEmittedTimeMs = -1000
        val vlc = ensureLibVlc()
        val mp = ensureMediaPlayer()
        // The old media is stopped before the new one is assigned. A stop() still queued is
        // skipped from here on, and events of the old media reach a listener that drops them.
        val opened = synchronized(this) { ++openCount }
        // This stop runs synchronously on the calling thread, unlike the one in stop().
        mp.stop()
        // The replacement listener captures this open's count, so events from the previous media
        // fail the openCount check in postEvent.
        mp.setEventListener { event -> postEvent(event, mp, opened) }
        // split.first is the URL handed to vlcLiveUrl, and split.second is the header map read for
        // User-Agent and Referer.
        val split = UrlUtils.splitHeaders(url)
        val playUrl = UrlUtils.vlcLiveUrl(split.first)
        val media = Media(vlc, Uri.parse(playUrl)).apply {
            setHWDecoderEnabled(true, false)
            // A User-Agent embedded in the URL takes precedence over the value set through
            // setStreamingProperty.
            addOption(":http-user-agent=${split.second["User-Agent"] ?: userAgent}")
            split.second["Referer"]?.let { addOption(":http-referrer=$it") }
        }
        mp.media = media
        media.release()
    }

    /**
     * Any callbacks from an earlier prepare that never resolved are overwritten. Without a prior
     * open(), the player starts with no media.
     */
    override fun prepareAsync(onPrepared: () -> Unit, onError: (String) -> Unit) {
        onPreparedCb = onPrepared
        onPrepareErrCb = onError
        isPreparedReported = false
        ensureMediaPlayer().play()
    }

    /**
     * The state is set optimistically, before libVLC confirms it with a Playing event.
     */
    override fun play() {
        ensureMediaPlayer().play()
        currentState = "PLAYING"
    }

    override fun pause() {
        mediaPlayer?.pause()
        currentState = "PAUSED"
    }

    override fun stop() {
        val mp = mediaPlayer
        // The stop runs off the UI thread, so state reads IDLE before libVLC has stopped. The
        // single-thread executor keeps this stop ahead of any later release; a later open()
        // cancels it, so it never stops the next stream.
        val opened = openCount
        vlcReleaseExecutor.execute {
            synchronized(this) {
                // open() increments openCount under the same lock, so this check and the increment
                // cannot interleave.
                if (mp != null && opened == openCount) {
                    try { mp.stop() } catch (e: Exception) {}
                }
            }
        }
        currentState = "IDLE"
    }

    /**
     * The fields are cleared first, so late events fail postEvent's identity check and the next
     * open() creates new native objects.
     */
    override fun close() {
        val mp = mediaPlayer
        val vlc = libVlc
        mediaPlayer = null
        libVlc = null
        cachedTimeMs = 0
        cachedLengthMs = 0
        lastEmittedTimeMs = -1000
        // Detach the surface while we still hold a reference to the player.
        try { mp?.detachViews() } catch (e: Exception) {}
        // Heavy teardown off the UI thread.
        vlcReleaseExecutor.execute { releaseAll(mp, vlc) }
        // mediaPlayer is already null here, so detach() cannot detach the player's views; that is
        // why mp.detachViews() is called just above.
        detach()
        currentState = "NONE"
    }

    /**
     * The target is cached right away, so getCurrentTime() reports it immediately. onComplete
     * fires after a fixed 150 ms, whether or not libVLC has finished seeking.
     */
    override fun seekTo(positionMs: Long, onComplete: () -> Unit, onError: (String) -> Unit) {
        val mp = mediaPlayer
        if (mp == null) {
            onError("VLC MediaPlayer not initialized")
            return
        }
        try {
            // Report completion after a short delay.
            cachedTimeMs = positionMs
            lastEmittedTimeMs = positionMs
            mp.setTime(positionMs)
            handler.postDelayed({ onComplete() }, 150L)
        } catch (e: Exception) {
            onError(e.message ?: "VLC seek failed")
        }
    }

    /**
     * A cached value of 0 falls back to querying the player, and a negative result is returned as
     * 0.
     */
    override fun getCurrentTime(): Long {
        /* Prefer the cached value (updated on every TimeChanged). */
        if (cachedTimeMs > 0) return cachedTimeMs
        val t = mediaPlayer?.time ?: 0L
        return if (t >= 0) t else 0
    }

    /**
     * A positive queried length is cached, a zero length is not, and a negative length is returned
     * as 0.
     */
    override fun getDuration(): Long {
        if (cachedLengthMs > 0) return cachedLengthMs
        val l = mediaPlayer?.length ?: 0L
        if (l > 0) cachedLengthMs = l
        return if (l >= 0) l else 0
    }

    override fun getState(): String = currentState

    override fun setEventListener(listener: PlayerEventListener?) {
        eventListener = listener
    }

    /**
     * The layout is inserted at index 0 so it sits beneath the container's other children. If no
     * player exists yet, ensureMediaPlayer() attaches it when the player is created.
     */
    override fun attach() {
        if (isAttached) return
        createViews()
        container.visibility = View.VISIBLE
        vlcLayout?.let { v ->
            if (v.parent == null) container.addView(v, 0)
            v.visibility = View.VISIBLE
            mediaPlayer?.attachViews(v, null, false, true)
        }
        isAttached = true
    }

    /**
     * The container is hidden only when it has no children left after the layout is removed.
     */
    override fun detach() {
        mediaPlayer?.detachViews()
        vlcLayout?.apply {
            visibility = View.GONE
            (parent as? ViewGroup)?.removeView(this)
        }
        if (container.childCount == 0) container.visibility = View.GONE
        isAttached = false
    }

    /**
     * index is a running position across the audio tracks and then the text tracks, with id -1
     * skipped. For example, audio ids [-1, 1, 2] and text ids [-1, 5] give AUDIO 0→1, AUDIO 1→2
     * and TEXT 2→5. The track name fills both language fields.
     */
    override fun getTotalTrackInfoJson(): String {
        val mp = mediaPlayer ?: return "[]"
        val array = JSONArray()
        var trackIdx = 0

        val audioTracks = mp.audioTracks
        if (audioTracks != null) {
            for (t in audioTracks) {
                if (t.id == -1) continue
                val extra = JSONObject().apply {
                    put("language", t.name)
                    put("track_lang", t.name)
                }
                array.put(JSONObject().apply {
                    put("index", trackIdx++)
                    put("type", "AUDIO")
                    put("track_id", t.id)
                    put("extra_info", extra.toString())
                })
            }
        }

        val spuTracks = mp.spuTracks
        if (spuTracks != null) {
            for (t in spuTracks) {
                if (t.id == -1) continue
                val extra = JSONObject().apply {
                    put("language", t.name)
                    put("track_lang", t.name)
                }
                array.put(JSONObject().apply {
                    put("index", trackIdx++)
                    put("type", "TEXT")
                    put("track_id", t.id)
                    put("extra_info", extra.toString())
                })
            }
        }
        return array.toString()
    }

    /**
     * Unlike getTotalTrackInfoJson, index here is the libVLC track id, not a list position. The
     * subtitle entry is omitted while silent subtitles are on.
     */
    override fun getCurrentStreamInfoJson(): String {
        val mp = mediaPlayer ?: return "[]"
        val array = JSONArray()
        val audioIdx = mp.audioTrack
        val spuIdx = mp.spuTrack
        if (audioIdx != -1) {
            val extra = JSONObject().apply { put("language", "Audio $audioIdx") }
            array.put(JSONObject().apply {
                put("index", audioIdx)
                put("type", "AUDIO")
                put("extra_info", extra.toString())
            })
        }
        if (spuIdx != -1 && !isSilentSub) {
            val extra = JSONObject().apply { put("language", "Subtitle $spuIdx") }
            array.put(JSONObject().apply {
                put("index", spuIdx)
                put("type", "TEXT")
                put("extra_info", extra.toString())
            })
        }
        return array.toString()
    }

    /**
     * This maps the list position back to a track id. With the example above, TEXT index 2 minus 2
     * audio tracks gives position 0, which is id 5. An out-of-range position is passed through as
     * a raw id.
     */
    override fun setSelectTrack(type: String, index: Int) {
        val mp = mediaPlayer ?: return
        when (type.uppercase()) {
            "AUDIO" -> {
                // The index is the one getTotalTrackInfoJson reports, which skips id -1 entries.
                val tracks = mp.audioTracks?.filter { it.id != -1 } ?: return
                mp.audioTrack = tracks.getOrNull(index)?.id ?: index
            }
            "TEXT" -> {
                if (index < 0 || isSilentSub) {
                    mp.spuTrack = -1
                    return
                }
                val tracks = mp.spuTracks?.filter { it.id != -1 } ?: return
                // Subtitle indices follow the audio tracks in the reported list.
                mp.spuTrack = tracks.getOrNull(index - (mp.audioTracks?.count { it.id != -1 } ?: 0))?.id ?: index
            }
        }
    }

    /**
     * Unknown modes fall back to best fit. The choice is not stored, so it has no effect while no
     * player exists.
     */
    override fun setDisplayMethod(mode: String) {
        val mp = mediaPlayer ?: return
        mp.videoScale = when (mode) {
            "PLAYER_DISPLAY_MODE_LETTER_BOX" -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            "PLAYER_DISPLAY_MODE_FULL_SCREEN" -> MediaPlayer.ScaleType.SURFACE_FILL
            "PLAYER_DISPLAY_MODE_AUTO_ASPECT_RATIO" -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        }
    }

    /**
     * The stored value is reapplied on the next Playing event.
     */
    override fun setAudioDelay(ms: Long) {
        audioDelayMs = ms
        mediaPlayer?.setAudioDelay(ms * 1000)
    }

    override fun setSubtitleDelay(ms: Long) {
        subtitleDelayMs = ms
        mediaPlayer?.setSpuDelay(ms * 1000)
    }

    /**
     * Turning silent mode off does not re-select a subtitle track.
     */
    override fun setSilentSubtitle(enable: Boolean) {
        isSilentSub = enable
        val mp = mediaPlayer ?: return
        if (enable) mp.spuTrack = -1
    }

    /**
     * Only USER_AGENT is recognised, and it takes effect at the next open(), which is where it is
     * read.
     */
    override fun setStreamingProperty(prop: String, value: String) {
        if (prop.equals("USER_AGENT", ignoreCase = true)) userAgent = value
    }

    /** Provides direct access to MediaPlayer for VLC-specific features. */
    fun getVlcMediaPlayer(): MediaPlayer? = mediaPlayer
}
