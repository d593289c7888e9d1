/*
 * Runs PhonePlayerActivity under Robolectric to check its catch-up window, its engine choice
 * between Exo and VLC, channel stepping and the sleep timer. PlayerRig writes the engine
 * preference, launches the activity with channel extras and pumps the main looper, whose fake
 * clock drives every timer these tests wait on. Each test then acts through the activity's own
 * members or by clicking its buttons and checks the state that follows.
 */
package com.brivetor.player.ui.phone

import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import com.brivetor.player.R
import com.brivetor.player.data.Channel
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.XtreamEpgListing
import com.brivetor.player.player.HybridPlayer
import com.brivetor.player.ui.phone.PlayerRig.engine
import com.brivetor.player.ui.phone.PlayerRig.idleUntil
import com.brivetor.player.ui.phone.PlayerRig.pick
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhonePlayerRulesTest {
    /**
     * Stream address used where a test checks activity state rather than playback.
     */
    private val url = "http://127.0.0.1:1/live/u/p/1.ts"
    private fun tap(a: PhonePlayerActivity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    /**
     * Advances Robolectric's fake clock, so timers posted to the main looper fire without waiting
     * in real time.
     */
    private fun idleMinutes(m: Long) = shadowOf(Looper.getMainLooper()).idleFor(m, TimeUnit.MINUTES)

    /** Only a programme that has ended and started within the archive days can be replayed. */
    @Test
    fun catchUpWindow() {
        engine(HybridPlayer.ENGINE_VLC)
        val a = PlayerRig.launch("1", "LIVE", url).get()
        // EPG timestamps are epoch seconds held as strings, so every listing is built as an offset
        // from now.
        val now = System.currentTimeMillis() / 1000
        fun l(start: Long, stop: Long) = XtreamEpgListing(startTimestamp = "${now + start}", stopTimestamp = "${now + stop}")
        // A programme that ran from two hours ago until one hour ago is refused before archiveDays
        // is set.
        assertFalse(a.canCatchUp(l(-7200, -3600)))
        a.archiveDays = 2
        assertTrue(a.canCatchUp(l(-7200, -3600)))
        // Started three days ago, which is outside a two-day archive even though it has ended.
        assertFalse(a.canCatchUp(l(-3 * 86400L, -3 * 86400L + 3600)))
        // Started ten minutes ago and ends in ten, so it has not ended yet.
        assertFalse(a.canCatchUp(l(-600, 600)))
        assertFalse(a.canCatchUp(l(600, 1200)))
    }

    /** On the auto engine Exo hands over to VLC when it can't decode or buffers 10 s; a chosen engine stays. */
    @Test
    fun fallbackDecision() {
        // No decoders are registered and the codec caches are cleared, so Exo cannot decode the
        // clip, and with no engine preference written the activity must hand over to VLC.
        PlayerRig.decoders(register = false)
        // The stall path never answers, which keeps Exo buffering; every other path gets the clip.
        val server = PlayerRig.server { r -> if (r.path!!.contains("stall")) MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) else null }
        val undecodable = PlayerRig.launch("1", "LIVE", server.url("/live/1.ts").toString()).get()
        idleUntil { undecodable.vlc != null }

        val stalled = PlayerRig.launch("2", "LIVE", server.url("/live/stall.ts").toString()).get()
        idleUntil { stalled.player.playbackState == Player.STATE_BUFFERING }
        // Nine seconds of buffering is not enough for the handover, but eleven is, which brackets
        // the ten-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS)
        assertNull(stalled.vlc)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertNotNull(stalled.vlc)

        // With Exo chosen outright, it keeps the stream once its tracks are known, even though it
        // has no decoder.
        engine(HybridPlayer.ENGINE_EXO)
        val exoOnly = PlayerRig.launch("3", "LIVE", server.url("/live/3.ts").toString()).get()
        idleUntil { !exoOnly.player.currentTracks.isEmpty }
        assertNull(exoOnly.vlc)
        engine(HybridPlayer.ENGINE_VLC)
        assertNotNull(PlayerRig.launch("4", "LIVE", server.url("/live/4.ts").toString()).get().vlc)
        server.shutdown()
    }

    /** Next and previous wrap around the current list; recall swaps with the channel played before. */
    @Test
    fun channelIndices() {
        engine(HybridPlayer.ENGINE_VLC)
        PlaylistManager.currentPlaylist = (0..2).map { Channel("$it", "C$it", "http://127.0.0.1:1/live/u/p/$it.ts") }
        val a = PlayerRig.launch("2", "LIVE", PlaylistManager.currentPlaylist[2].streamUrl, 2).get()
        // Starting on channel 2: next wraps to 0, previous wraps back to 2 and then goes to 1,
        // recall returns to 2 and recall again to 1, and next from 1 goes to 2.
        for ((button, id) in listOf(R.id.btnNextChannel to "0", R.id.btnPrevChannel to "2", R.id.btnPrevChannel to "1",
                R.id.btnRecall to "2", R.id.btnRecall to "1", R.id.btnNextChannel to "2")) {
            tap(a, button)
            assertEquals(id, a.channelId)
        }
        // Without an index (auto-start, reminder) the channel is looked up in the list.
        val b = PlayerRig.launch("0", "LIVE", PlaylistManager.currentPlaylist[0].streamUrl).get()
        tap(b, R.id.btnPrevChannel)
        assertEquals("2", b.channelId)
    }

    /** The sleep timer pauses and closes the player after the chosen minutes; "off" cancels it. */
    @Test
    fun sleepTimer() {
        engine(HybridPlayer.ENGINE_VLC)
        val a = PlayerRig.launch("1", "LIVE", url).get()
        // Row 0 cancels the timer that row 1 had just set, so sixteen minutes pass without the
        // screen closing.
        tap(a, R.id.btnSleep); pick(1)
        tap(a, R.id.btnSleep); pick(0)
        idleMinutes(16)
        assertFalse(a.isFinishing)
        tap(a, R.id.btnSleep); pick(2)
        // The timer set from row 2 has not fired at 29 minutes but has by 31.
        idleMinutes(29)
        assertFalse(a.isFinishing)
        idleMinutes(2)
        assertTrue(a.isFinishing)
        // VLC is paused as well as the screen closing.
        assertEquals("PAUSED", a.vlc!!.getState())
    }
}
