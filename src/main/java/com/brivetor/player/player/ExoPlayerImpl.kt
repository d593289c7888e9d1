/*
 * Wraps a Media3 ExoPlayer behind the NativePlayer interface. open() resets cached state and loads
 * a media item, and prepareAsync() starts preparation. One Player.Listener turns ExoPlayer
 * callbacks into state strings, one-shot prepare and seek callbacks, and PlayerEventListener
 * events. ensurePlayer() builds the player lazily and keeps it until close(). The PlayerView is
 * inflated once at construction and moved in and out of the container by attach() and detach().
 * Duration, position and track JSON are cached in volatile fields, so getters read them without
 * touching the player.
 */
package com.brivetor.player.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.OptIn
import androidx.core.os.HandlerCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.brivetor.player.R
import com.brivetor.player.utils.UrlUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * ExoPlayer (Media3) implementation of [NativePlayer].
 *
 * - Renders to a [PlayerView].
 * - Polls [Player.getCurrentPosition] on a 1 s handler for [PlayerEventListener.onCurrentPlayTime].
 * - Rebuilds [cachedTotalTracksJson] and [cachedCurrentStreamJson] from [onTracksChanged].
 */
// ── ExoPlayer-specific constants ─────────────────────────────────────────────
private const val EXO_FPS_SAMPLE_SIZE = 32

/**
 * passthrough picks how the audio sink gets its capabilities: true builds it from the context so
 * it reads the device's current audio capabilities, and false uses fixed default capabilities.
 */
@OptIn(UnstableApi::class)
@Suppress("DEPRECATION") // DefaultAudioSink.Builder() and DEFAULT_AUDIO_CAPABILITIES are deprecated;
                         // they are still used for the non-passthrough audio sink
class ExoPlayerImpl(
        private val context: Context,
        private val container: ViewGroup,
        private val passthrough: Boolean = true,
) : NativePlayer {

    /**
     * Engine identifier reported through NativePlayer.
     */
    override val engineName = "exo"

    // ── player + view ─────────────────────────────────────────────────────────

    private var player: ExoPlayer? = null
    /**
     * Inflated once by createViews() and reused for every player. ensurePlayer() binds it to each
     * new ExoPlayer and close() unbinds it.
     */
    private var playerView: PlayerView? = null
    /**
     * Guards attach() so the view is added to the container only once until detach() clears the
     * flag.
     */
    private var isAttached = false

    /**
     * Last known duration in ms. It is only overwritten with a known, non-negative duration, so
     * TIME_UNSET leaves the earlier value in place.
     */
    @Volatile var cachedDuration: Long = 0L
    /**
     * Last known position in ms. It is refreshed by the poll and on STATE_READY, and seekTo() sets
     * it to the target straight away.
     */
    @Volatile var cachedPosition: Long = 0L
    /**
     * JSON array of every audio, video and text track, built by rebuildCachedTracks(). open() and
     * close() reset it to an empty array.
     */
    @Volatile private var cachedTotalTracksJson: String = "[]"
    /**
     * JSON array of only the selected tracks, using the same index numbering as
     * cachedTotalTracksJson.
     */
    @Volatile private var cachedCurrentStreamJson: String = "[]"

    /**
     * Takes the values NONE, IDLE, READY, PLAYING or PAUSED. NONE is the start state, and it is
     * also set after an error and by close().
     */
    internal var currentState: String = "NONE"
    override fun getState(): String = currentState

    private var userAgent = "IPTVSmartersPlayer"
    private var httpFactory: DefaultHttpDataSource.Factory? = null
    private var currentUrl: String = ""

    // ── main-thread handler ───────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tag for delayed subtitle posts, so open() and close() can drop pending cues with
     * removeCallbacksAndMessages without removing other handler messages.
     */
    private val cueToken = Any()

    // ── 1 s position-polling runnable ────────────────────────────────────────
    private val timeUpdateRunnable: Runnable = object : Runnable {
        // Runs on the main looper and reschedules itself only while the state is PLAYING or READY,
        // so PAUSED, IDLE or NONE ends the loop. Callers remove any pending copy before posting,
        // so two loops never run at once.
        override fun run() {
            val p = player
            if (p != null) {
                val pos = p.currentPosition
                val dur = p.duration
                cachedPosition = pos
                // A duration of TIME_UNSET or a negative value is ignored, so an unknown duration
                // does not clobber a known one.
                if (dur != C.TIME_UNSET && dur >= 0) cachedDuration = dur
                // Position is cached on every tick, but listeners only hear about it while the
                // player is actually playing, not while it is READY but buffering or paused.
                if (p.isPlaying) eventListener?.onCurrentPlayTime(pos)
            }
            if (currentState == "PLAYING" || currentState == "READY") {
                handler.postDelayed(this, 1_000L)
            }
        }
    }

    // ── callbacks ─────────────────────────────────────────────────────────────
    private var onPreparedCb: (() -> Unit)? = null
    /**
     * Prepare and seek callbacks come in pairs and are one-shot. The listener nulls both halves of
     * a pair before invoking one, so each request gets exactly one success or error call.
     */
    private var onPrepareErrCb: ((String) -> Unit)? = null
    private var onSeekCompleteCb: (() -> Unit)? = null
    private var onSeekErrCb: ((String) -> Unit)? = null

    /**
     * May be null. Every dispatch uses a safe call, so events are dropped while no listener is
     * set.
     */
    private var eventListener: PlayerEventListener? = null

    // ── configurable properties ───────────────────────────────────────────────
    private var silentSubtitles: Boolean = false
    /**
     * Positive values delay subtitle delivery. Zero or negative values deliver immediately.
     */
    private var subtitleDelayMs: Long = 0L
    /**
     * Audio delay in microseconds, read by the forwarding audio sink on each position query. For
     * example, setAudioDelay(200) stores 200000, which is added to the sink's reported position.
     */
    @Volatile private var audioDelayUs: Long = 0L

    // ── FPS tracking ──────────────────────────────────────────────────────────
    private val fpsSamples = LongArray(EXO_FPS_SAMPLE_SIZE)
    /**
     * Number of frame timestamps collected since the last open(). Sampling stops once the buffer
     * is full, so the rate is estimated at most once per open().
     */
    @Volatile private var fpsSampleCount = 0

    /**
     * Stores the presentation timestamps of the first EXO_FPS_SAMPLE_SIZE frames. When the last
     * slot fills, a copy goes to FrameRateMatcher.estimateFps, and a positive result is posted to
     * the main looper for onVideoFrameRate.
     */
    private val frameMetadataListener =
        VideoFrameMetadataListener { presentationTimeUs, _, _, _ ->
            if (fpsSampleCount < fpsSamples.size) {
                fpsSamples[fpsSampleCount++] = presentationTimeUs
                if (fpsSampleCount == fpsSamples.size) {
                    val fps = FrameRateMatcher.estimateFps(fpsSamples.copyOf())
                    if (fps > 0f) {
                        handler.post { eventListener?.onVideoFrameRate(fps) }
                    }
                }
            }
        }

    // ── Initializer: build views eagerly ──────────────────────────────────────

    init {
        createViews()
    }

    /**
     * Inflates the PlayerView without adding it to the container; attach() places it. An existing
     * view makes this return early, so repeated calls keep the same view.
     */
    private fun createViews() {
        if (playerView != null) return
        val pv = LayoutInflater.from(context).inflate(R.layout.view_exo_texture, container, false) as PlayerView
        pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Explicit MATCH_PARENT params are set here because attach() adds the view without passing
        // layout params.
        pv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        playerView = pv
    }

    // ── player factory ────────────────────────────────────────────────────────

    private fun ensurePlayer(): ExoPlayer {
        // Returns the existing player, or builds one on first use; it is kept until close() nulls
        // it. The user agent, sink and listener are fixed at build time, so later changes apply
        // only to the next build.
        player?.let {
            return it
        }

        // HTTP source that follows redirects between http and https, with 15 s connect and read
        // timeouts.
        val httpFactory =
                DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(15_000)
                        .also { this.httpFactory = it }

        // The TS flags treat non-IDR keyframes as sync points and detect access units in streams
        // that do not delimit them. Constant-bitrate seeking lets files without a seek index still
        // be seeked.
        val extractorsFactory =
                DefaultExtractorsFactory()
                        .setTsExtractorFlags(
                                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                                        DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                        )
                        .setConstantBitrateSeekingEnabled(true)

        val mediaSourceFactory =
                DefaultMediaSourceFactory(context, extractorsFactory)
                        .setDataSourceFactory(httpFactory)

        // Targets 48 MB of buffer. With time thresholds not prioritised, reaching this byte target
        // stops loading even if the time target has not been met.
        val loadControl =
                DefaultLoadControl.Builder()
                        .setTargetBufferBytes(48 * 1024 * 1024) // 48 MB
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .build()

        val renderersFactory =
                object : DefaultRenderersFactory(context) {
                    // Each sink built here is wrapped so that its reported playback position
                    // includes audioDelayUs.
                    override fun buildAudioSink(
                            ctx: Context,
                            enableFloatOutput: Boolean,
                            enableParams: Boolean
                    ): AudioSink {
                        val builder =
                                if (passthrough) {
                                    DefaultAudioSink.Builder(ctx)
                                } else {
                                    DefaultAudioSink.Builder()
                                            .setAudioCapabilities(
                                                    AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
                                            )
                                }
                        val baseSink =
                                builder
                                        .setEnableFloatOutput(enableFloatOutput)
                                        .setEnableAudioTrackPlaybackParams(enableParams)
                                        .build()
                        return object : ForwardingAudioSink(baseSink) {
                            // Long.MIN_VALUE is the sink's "position not set" value and is passed
                            // through unchanged. Any other position is shifted by the delay and
                            // clamped at 0; for example, 100000 µs with a delay of -300000 µs
                            // gives 0.
                            override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
                                val pos = super.getCurrentPositionUs(sourceEnded)
                                return if (pos == AudioSink.CURRENT_POSITION_NOT_SET) pos
                                else maxOf(0L, pos + audioDelayUs)
                            }
                        }
                    }
                }

        val exo =
                ExoPlayer.Builder(context, renderersFactory)
                        .setLoadControl(loadControl)
                        .setMediaSourceFactory(mediaSourceFactory)
                        .build()

        exo.addListener(
                object : Player.Listener {

                    // ── state changes ─────────────────────────────────────────
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_BUFFERING -> {
                                eventListener?.onBufferingStart()
                            }
                            // On READY, caches duration, position and tracks, then sets the state
                            // string without demoting PLAYING. Any pending prepare callback fires
                            // first, then any pending seek callback.
                            Player.STATE_READY -> {
                                val dur = exo.duration
                                if (dur != C.TIME_UNSET && dur >= 0) cachedDuration = dur
                                cachedPosition = exo.currentPosition
                                rebuildCachedTracks(exo.currentTracks)
                                eventListener?.onBufferingComplete()
                                // playWhenReady true means play() was requested, so the state
                                // becomes PLAYING; otherwise it becomes READY, which still keeps
                                // the poll loop running.
                                if (currentState != "PLAYING") {
                                    currentState =
                                            if (exo.playWhenReady) "PLAYING"
                                            else "READY"
                                }
                                // fire prepared callback once
                                onPreparedCb?.also { cb ->
                                    onPreparedCb = null
                                    onPrepareErrCb = null
                                    cb()
                                }
                                // A seek counts as done when the player next reaches READY, and
                                // its callback fires here.
                                onSeekCompleteCb?.also { cb ->
                                    onSeekCompleteCb = null
                                    onSeekErrCb = null
                                    cb()
                                }
                            }
                            // End of stream stops the poll and maps to IDLE rather than NONE.
                            Player.STATE_ENDED -> {
                                currentState = "IDLE"
                                handler.removeCallbacks(timeUpdateRunnable)
                                eventListener?.onStreamCompleted()
                            }
                            Player.STATE_IDLE -> {
                                // STATE_IDLE turns every state except NONE into IDLE, so a NONE
                                // state stays NONE.
                                if (currentState != "NONE") {
                                    currentState = "IDLE"
                                }
                            }
                        }
                    }

                    // Restarts the poll whenever playback actually begins, removing any pending
                    // run first. A stop only becomes PAUSED when the state was PLAYING, so IDLE or
                    // NONE are not overwritten.
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (isPlaying) {
                            currentState = "PLAYING"
                            handler.removeCallbacks(timeUpdateRunnable)
                            handler.post(timeUpdateRunnable)
                        } else if (currentState == "PLAYING") {
                            currentState = "PAUSED"
                        }
                    }

                    // ── error ─────────────────────────────────────────────────
                    override fun onPlayerError(error: PlaybackException) {
                        // An error goes to whichever one-shot callback is pending, checking
                        // prepare before seek. Only when neither is pending does it reach onError.
                        // The message falls back to the error code name when ExoPlayer gives none.
                        handler.removeCallbacks(timeUpdateRunnable)
                        currentState = "NONE"
                        val msg = error.message ?: "ExoPlayer error: ${error.errorCodeName}"
                        if (onPrepareErrCb != null) {
                            val cb = onPrepareErrCb
                            onPreparedCb = null
                            onPrepareErrCb = null
                            cb?.invoke(msg)
                        } else if (onSeekErrCb != null) {
                            val cb = onSeekErrCb
                            onSeekCompleteCb = null
                            onSeekErrCb = null
                            cb?.invoke(msg)
                        } else {
                            eventListener?.onError(msg)
                        }
                    }

                    // ── track changes ─────────────────────────────────────────
                    override fun onTracksChanged(tracks: Tracks) {
                        rebuildCachedTracks(tracks)
                        // The track cache is rebuilt first in every case.
                        // HybridPlayer.exoCantDecode then decides from the same tracks whether to
                        // raise onUndecodableTracks.
                        if (HybridPlayer.exoCantDecode(tracks)) {
                            eventListener?.onUndecodableTracks()
                        }
                    }

                    // ── subtitle / text cues ──────────────────────────────────
                    override fun onCues(cueGroup: CueGroup) {
                        // Silent mode drops cues here, in addition to the text-track disabling
                        // done in setSilentSubtitle.
                        if (silentSubtitles) return
                        // Only the first cue's text is forwarded
                        val cue = cueGroup.cues.firstOrNull()
                        // An empty cue group gives empty text, which is still forwarded.
                        val text = cue?.text?.toString() ?: ""
                        // Delayed cues carry cueToken, so the next open() or close() cancels any
                        // that have not been delivered yet.
                        if (subtitleDelayMs > 0L) {
                            // delayed delivery, tagged with cueToken so it can be cancelled
                            HandlerCompat.postDelayed(
                                    handler,
                                    { eventListener?.onSubtitleChange(3000L, text) },
                                    cueToken,
                                    subtitleDelayMs,
                            )
                        } else {
                            eventListener?.onSubtitleChange(3000L, text)
                        }
                    }
                }
        )

        // hook FPS tracking
        exo.setVideoFrameMetadataListener(frameMetadataListener)

        // Binds the shared view to the new player before storing it and returning.
        playerView?.player = exo
        player = exo
        return exo
    }

    // ── TrackGroup serialisation ──────────────────────────────────────────────

    private fun rebuildCachedTracks(tracks: Tracks) {
        // Walks the groups in order, keeps only audio, video and text, and numbers their tracks
        // with one running globalIndex across all types. For example, a video group of 1 track
        // then an audio group of 2 gives indices 0, 1 and 2. Selected tracks also go into the
        // second array under the same index.
        val allArr = JSONArray()
        val activeArr = JSONArray()
        var globalIndex = 0

        for (group in tracks.groups) {
            val canonical =
                    when (group.type) {
                        C.TRACK_TYPE_AUDIO -> "AUDIO"
                        C.TRACK_TYPE_VIDEO -> "VIDEO"
                        C.TRACK_TYPE_TEXT -> "TEXT"
                        else -> null
                    }
            // Tracks of other types, such as metadata, are skipped and use up no index.
            if (canonical == null) continue

            for (trackIdx in 0 until group.length) {
                val fmt = group.getTrackFormat(trackIdx)
                val extra = JSONObject()
                // Language is written under two keys. extra_info is stored as a JSON string, not
                // as a nested object.
                if (fmt.language != null) {
                    extra.put("language", fmt.language)
                    extra.put("track_lang", fmt.language)
                }
                if (fmt.sampleMimeType != null) extra.put("fourcc", fmt.sampleMimeType)
                // A field is only added when the Format holds a real value. channels is stored as
                // a string; Width and Height are stored as numbers, and only when positive.
                if (fmt.channelCount != Format.NO_VALUE)
                        extra.put("channels", fmt.channelCount.toString())
                if (fmt.width != Format.NO_VALUE && fmt.width > 0) extra.put("Width", fmt.width)
                if (fmt.height != Format.NO_VALUE && fmt.height > 0) extra.put("Height", fmt.height)

                allArr.put(
                        JSONObject().apply {
                            put("index", globalIndex)
                            put("type", canonical)
                            put("extra_info", extra.toString())
                        }
                )

                // Entries for selected tracks carry only language and dimensions.
                if (group.isTrackSelected(trackIdx)) {
                    val stExtra = JSONObject()
                    if (fmt.language != null) stExtra.put("language", fmt.language)
                    if (fmt.width != Format.NO_VALUE && fmt.width > 0) stExtra.put("Width", fmt.width)
                    if (fmt.height != Format.NO_VALUE && fmt.height > 0)
                            stExtra.put("Height", fmt.height)
                    activeArr.put(
                            JSONObject().apply {
                                put("index", globalIndex)
                                put("type", canonical)
                                put("extra_info", stExtra.toString())
                            }
                    )
                }
                globalIndex++
            }
        }

        // Each field is replaced in a single assignment, so a reader sees either the old array or
        // the new one, never a partial one.
        cachedTotalTracksJson = allArr.toString()
        cachedCurrentStreamJson = activeArr.toString()
    }

    // ── NativePlayer implementation ───────────────────────────────────────────

    override fun attach() {
        // Adds the view only if it has no parent, at index 0 so it sits behind any other children
        // of the container.
        if (isAttached) return
        createViews()
        container.visibility = View.VISIBLE
        playerView?.also { pv ->
            if (pv.parent == null) container.addView(pv, 0)
            pv.visibility = View.VISIBLE
        }
        isAttached = true
    }

    /**
     * Removes the view from whatever parent holds it. The container is hidden only when no other
     * children remain.
     */
    override fun detach() {
        playerView?.also { pv ->
            pv.visibility = View.GONE
            (pv.parent as? ViewGroup)?.removeView(pv)
        }
        if (container.childCount == 0) container.visibility = View.GONE
        isAttached = false
    }

    /**
     * Resets cached data, frame sampling and pending cues, then stops and clears the current
     * player before setting the new item. It does not prepare, so prepareAsync() must follow.
     */
    override fun open(url: String) {
        currentUrl = url
        currentState = "IDLE"
        cachedDuration = 0L
        cachedPosition = 0L
        cachedTotalTracksJson = "[]"
        cachedCurrentStreamJson = "[]"
        fpsSampleCount = 0
        handler.removeCallbacksAndMessages(cueToken)

        val exo = ensurePlayer()
        exo.stop()
        exo.clearMediaItems()

        // An M3U entry's "|User-Agent=...&Referer=..." suffix (UrlUtils.withHeaders) is sent as
        // request headers, not as part of the address.
        val (mediaUrl, headers) = UrlUtils.splitHeaders(url)
        httpFactory?.setUserAgent(headers["User-Agent"] ?: userAgent)?.setDefaultRequestProperties(headers - "User-Agent")
        val uri = Uri.parse(mediaUrl)
        val lowerUrl = mediaUrl.lowercase()
        val mediaItem =
                MediaItem.Builder()
                        .setUri(uri)
                        .apply {
                            when {
                                // The MIME type is forced only from the URL text, checked in
                                // order: a URL containing .m3u8 anywhere, even in a query, is
                                // treated as HLS, then .mpd as DASH. Anything else is left to
                                // ExoPlayer's detection.
                                lowerUrl.contains(".m3u8") -> setMimeType(MimeTypes.APPLICATION_M3U8)
                                lowerUrl.contains(".mpd") -> setMimeType(MimeTypes.APPLICATION_MPD)
                            }
                        }
                        .build()

        exo.setMediaItem(mediaItem)
    }

    /**
     * Stores the callbacks that the listener fires once, on the next READY or the next error.
     */
    override fun prepareAsync(onPrepared: () -> Unit, onError: (String) -> Unit) {
        onPreparedCb = onPrepared
        onPrepareErrCb = onError
        ensurePlayer().prepare()
    }

    /**
     * Sets PLAYING before ExoPlayer has started, so the poll posted here keeps rescheduling
     * itself. onIsPlayingChanged restarts the poll when playback actually begins.
     */
    override fun play() {
        ensurePlayer().playWhenReady = true
        currentState = "PLAYING"
        handler.removeCallbacks(timeUpdateRunnable)
        handler.post(timeUpdateRunnable)
    }

    /**
     * Does nothing without a player. The poll stops on its next tick because PAUSED is not a
     * rescheduling state.
     */
    override fun pause() {
        val exo = player ?: return
        exo.playWhenReady = false
        currentState = "PAUSED"
    }

    /**
     * Keeps the player instance for reuse by a later open(); close() is what releases it.
     */
    override fun stop() {
        handler.removeCallbacks(timeUpdateRunnable)
        player?.stop()
        currentState = "IDLE"
    }

    /**
     * Releases the player, so the next ensurePlayer() builds a new one with the current user
     * agent. The view is detached but kept for reuse.
     */
    override fun close() {
        handler.removeCallbacks(timeUpdateRunnable)
        handler.removeCallbacksAndMessages(cueToken)
        player?.release()
        player = null
        playerView?.player = null
        cachedDuration = 0L
        cachedPosition = 0L
        cachedTotalTracksJson = "[]"
        cachedCurrentStreamJson = "[]"
        detach()
        currentState = "NONE"
    }

    override fun getDuration(): Long = cachedDuration

    override fun getCurrentTime(): Long = cachedPosition

    override fun seekTo(
            millis: Long,
            onComplete: () -> Unit,
            onError: (String) -> Unit,
    ) {
        val exo = player
        if (exo == null) {
            onError("Player not initialized")
            return
        }
        // The position reads as the target right away, before the seek completes.
        cachedPosition = millis
        onSeekCompleteCb = onComplete
        onSeekErrCb = onError
        // The stored callbacks fire from the listener on the next READY or the next error.
        exo.seekTo(millis)
    }

    override fun setEventListener(listener: PlayerEventListener?) {
        eventListener = listener
    }

    /**
     * Converts ms to µs; for example, 150 becomes 150000. Negative values pull the reported audio
     * position back.
     */
    override fun setAudioDelay(millis: Long) {
        audioDelayUs = millis * 1000L
    }

    /**
     * Also toggles text-track selection on the current player. If no player exists yet, only the
     * flag is stored, and onCues still drops cues.
     */
    override fun setSilentSubtitle(silent: Boolean) {
        silentSubtitles = silent
        val exo = player ?: return
        if (silent) {
            exo.trackSelectionParameters =
                    exo.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
        } else {
            exo.trackSelectionParameters =
                    exo.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .build()
        }
    }

    override fun setSubtitleDelay(millis: Long) {
        // Only affects cues that arrive after this call.
        subtitleDelayMs = millis
    }

    override fun setStreamingProperty(prop: String, value: String) {
        // Property names other than USER_AGENT are ignored, matched case-insensitively.
        if (prop.equals("USER_AGENT", ignoreCase = true)) {
            userAgent = value
            // Takes effect when ensurePlayer() next builds a player;
            // an existing player keeps its user agent.
        }
    }

    /**
     * Only the full-screen mode uses FILL, which stretches the video to the view's size. Every
     * other value fits the video inside the view and keeps its aspect ratio.
     */
    override fun setDisplayMethod(mode: String) {
        val pv = playerView ?: return
        pv.resizeMode =
                when (mode) {
                    "PLAYER_DISPLAY_MODE_FULL_SCREEN" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
    }

    /**
     * Returns the cached string, so it reflects the last rebuild, or [] after open() or close().
     */
    override fun getTotalTrackInfoJson(): String = cachedTotalTracksJson

    override fun getCurrentStreamInfoJson(): String = cachedCurrentStreamJson

    /**
     * The work runs later on the main looper. An unknown type string, a missing player or an index
     * that is not found changes nothing.
     */
    override fun setSelectTrack(type: String, globalIndex: Int) {
        handler.post {
            val exo = player ?: return@post
            val trackType =
                    when (type.uppercase()) {
                        "AUDIO" -> C.TRACK_TYPE_AUDIO
                        "VIDEO" -> C.TRACK_TYPE_VIDEO
                        "TEXT" -> C.TRACK_TYPE_TEXT
                        else -> return@post
                    }
            // A negative index disables the whole track type instead of choosing a track.
            if (globalIndex < 0) {
                // Disable the track type.
                exo.trackSelectionParameters =
                        exo.trackSelectionParameters
                                .buildUpon()
                                .setTrackTypeDisabled(trackType, true)
                                .build()
                return@post
            }

            // Map the global index to a track within a group of this type
            var current = 0
            for (group in exo.currentTracks.groups) {
                // Audio, video and text groups of other types still advance the count by their
                // length, as in the reported list. For example, with groups VIDEO(1) then AUDIO(2),
                // an AUDIO request for index 1 selects the first audio track. Metadata and other
                // groups were left out of that list and use up no index.
                if (group.type != trackType) {
                    if (group.type == C.TRACK_TYPE_AUDIO || group.type == C.TRACK_TYPE_VIDEO ||
                            group.type == C.TRACK_TYPE_TEXT) current += group.length
                    continue
                }
                for (trackIdx in 0 until group.length) {
                    if (current == globalIndex) {
                        // Re-enables the type in case it was disabled, and setOverrideForType
                        // replaces any earlier override for this type with the chosen single
                        // track.
                        exo.trackSelectionParameters =
                                exo.trackSelectionParameters
                                        .buildUpon()
                                        .setTrackTypeDisabled(trackType, false)
                                        .setOverrideForType(
                                                TrackSelectionOverride(
                                                        group.mediaTrackGroup,
                                                        trackIdx,
                                                )
                                        )
                                        .build()
                        return@post
                    }
                    current++
                }
            }
        }
    }
}
