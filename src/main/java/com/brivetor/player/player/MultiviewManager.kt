/*
 * Builds a grid of 2 or 4 independent players inside the container and lets each cell play its own
 * stream. start inflates one PlayerView per cell and places it using rectangles from
 * MultiviewLayoutHelper. setChannel creates an ExoPlayer for a cell on its first non-empty URL and
 * loads the stream. The player listeners write playing and error state into the Slot, and
 * getStateJson reads that state back. focus moves the sound between cells, and release tears
 * everything down, so start must come before any setChannel call.
 */
package com.brivetor.player.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.brivetor.player.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Véritable multi-view : gère N instances indépendantes d'ExoPlayer + PlayerView,
 * une par slot dans le container. Chaque slot peut jouer une URL différente
 * simultanément. Le slot "focused" a le son, les autres sont muets.
 */
class MultiviewManager(
    private val context: Context,
    private val container: ViewGroup
) {
    data class Slot(
        val index: Int,
        var player: ExoPlayer? = null,
        var playerView: PlayerView? = null,
        var currentUrl: String = "",
        @Volatile var isPlaying: Boolean = false,
        @Volatile var lastError: String? = null
    )

    private val slots = mutableListOf<Slot>()
    /**
     * Index of the only slot whose player gets volume 1. start resets it to 0.
     */
    private var focusedSlot = 0
    private var activeCount = 0
    private val handler = Handler(Looper.getMainLooper())

    fun start(playerCount: Int) {
        // Any count other than 2 or 4 falls back to 2, so a request for 3 players gives 2.
        val count = if (playerCount in arrayOf(2, 4)) playerCount else 2
        // Removes the views and players from a previous start before new ones are added.
        release()
        this.activeCount = count
        this.focusedSlot = 0

        // Show the multiview container
        container.visibility = View.VISIBLE

        // The container may not be measured yet and report width 0. In that case the display width
        // is used, raised to at least 1920, so a 1280-pixel display yields 1920.
        val containerWidth = if (container.width > 0) container.width else {
            // Fallback: use screen size
            context.resources.displayMetrics.widthPixels.coerceAtLeast(1920)
        }
        val containerHeight = if (container.height > 0) container.height else {
            context.resources.displayMetrics.heightPixels.coerceAtLeast(1080)
        }

        val rects = MultiviewLayoutHelper.INSTANCE.calculateSlots(containerWidth, containerHeight, count)

        for (i in 0 until count) {
            // Create a fresh PlayerView instance for each slot
            val pv = LayoutInflater.from(context).inflate(R.layout.view_exo_texture, container, false) as PlayerView
            pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

            // If the helper returns fewer rectangles than count, each missing cell covers the
            // whole container.
            val r = rects.getOrElse(i) { SlotRect(0, 0, containerWidth, containerHeight) }
            val params = FrameLayout.LayoutParams(r.width, r.height)
            params.leftMargin = r.left
            params.topMargin = r.top
            pv.layoutParams = params

            container.addView(pv)
            slots.add(Slot(index = i, playerView = pv))
        }
    }

    fun setChannel(slot: Int, url: String) {
        // An out-of-range index is ignored, and so is any call made before start, while slots is
        // still empty.
        if (slot !in slots.indices) return
        val s = slots[slot]

        // Release old player for this slot
        if (url.isEmpty()) {
            s.player?.stop()
            s.player?.clearMediaItems()
            s.player?.release()
            s.player = null
            s.playerView?.player = null
            s.currentUrl = ""
            s.isPlaying = false
            s.lastError = null
            return
        }

        s.currentUrl = url
        s.lastError = null

        // Lazy init player if needed
        if (s.player == null) {
            // Connect and read time out after 15 s, and redirects between http and https are
            // followed.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("IPTVSmartersPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(15_000)

            // These TS flags let playback start at non-IDR keyframes and detect access units.
            // Constant-bitrate seeking covers files that have no seek index.
            val extractorsFactory = DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
                .setConstantBitrateSeekingEnabled(true)
            val mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory)
                .setDataSourceFactory(httpFactory)

            // Each player buffers up to 16 MiB, so four slots can hold about 64 MiB. With time
            // priority off, loading stops at the byte target.
            val loadControl = DefaultLoadControl.Builder()
                .setTargetBufferBytes(16 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()

            val p = ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

            // Track selection avoids renditions larger than 1280x720.
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setMaxVideoSize(1280, 720)
                .build()

            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> { s.lastError = null }
                        Player.STATE_ENDED, Player.STATE_IDLE -> { s.isPlaying = false }
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    s.isPlaying = false
                    // The message can be null, so the error code name is stored instead.
                    s.lastError = error.message ?: error.errorCodeName
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) { s.isPlaying = isPlaying }
            })

            s.player = p
            s.playerView?.player = p
        }

        val p = s.player!!
        // Volume is reapplied on each load, so only the focused slot is audible.
        p.volume = if (slot == focusedSlot) 1f else 0f

        // Détecter le type de média depuis l'URL.
        val lowerUrl = url.lowercase()
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .apply {
                // The type hint depends only on a substring match, so ".m3u8" in a query string
                // also counts. Without a hint, the media source factory infers the type.
                when {
                    lowerUrl.contains(".m3u8") -> setMimeType(MimeTypes.APPLICATION_M3U8)
                    lowerUrl.contains(".mpd")  -> setMimeType(MimeTypes.APPLICATION_MPD)
                }
            }
            .build()
        // When a player is reused, the previous stream is stopped and cleared before the new item
        // is set.
        p.stop()
        p.clearMediaItems()
        p.setMediaItem(mediaItem)
        p.prepare()
        p.playWhenReady = true
    }

    fun focus(slot: Int) {
        if (slot !in slots.indices) return
        focusedSlot = slot
        // Exactly one player is left audible; every other player is muted.
        slots.forEachIndexed { i, s ->
            s.player?.volume = if (i == slot) 1f else 0f
        }
    }

    /**
     * Retourne un JSON décrivant l'état de chaque slot.
     */
    fun getStateJson(): String {
        val arr = JSONArray()
        // With two empty slots the output is
        // [{"slot":0,"url":"","isFocused":true,"isPlaying":false,"error":null},{"slot":1,...}].
        slots.forEach { s ->
            val o = JSONObject()
            o.put("slot", s.index)
            o.put("url", s.currentUrl)
            o.put("isFocused", s.index == focusedSlot)
            o.put("isPlaying", s.isPlaying)
            // JSONObject.NULL keeps the "error" key with a null value. Putting plain null would
            // drop the key.
            o.put("error", s.lastError ?: JSONObject.NULL)
            arr.put(o)
        }
        return arr.toString()
    }

    fun pause() {
        // Players stay prepared, so resume continues without reloading.
        slots.forEach { it.player?.playWhenReady = false }
    }

    fun resume() {
        slots.forEach { it.player?.playWhenReady = true }
    }

    /**
     * Stopping is a full teardown, so start must be called again before any channel is set.
     */
    fun stop() { release() }

    fun release() {
        // Each player is stopped, cleared and released, then detached from its view. Clearing
        // slots makes later setChannel and focus calls no-ops.
        slots.forEach {
            it.player?.stop()
            it.player?.clearMediaItems()
            it.player?.release()
            it.player = null
            it.playerView?.player = null
        }
        slots.clear()
        container.removeAllViews()
        container.visibility = View.GONE
        activeCount = 0
    }
}
