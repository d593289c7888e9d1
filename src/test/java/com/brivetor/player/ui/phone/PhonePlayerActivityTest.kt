/*
 * Plays channels and movies in PhonePlayerActivity under Robolectric. PlayerRig supplies the
 * decoders, a MockWebServer for media and backend calls, and the launch and dialog-pick helpers.
 * The tests check the chosen engine, saved progress and history, the on-screen controls, the
 * programme guide with catch-up and reminders, and sending the stream to a TV. The guide tests run
 * against a panel started by StandInServers, logged in with saved Xtream credentials, and wait for
 * epgListings before opening the guide. Any server started in a test is shut down in @After.
 */
package com.brivetor.player.ui.phone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.R
import com.brivetor.player.data.Channel
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.ReminderManager
import com.brivetor.player.data.UserLibrary
import com.brivetor.player.player.HybridPlayer
import com.brivetor.player.ui.phone.PlayerRig.idleUntil
import com.brivetor.player.ui.phone.PlayerRig.json
import com.brivetor.player.ui.phone.PlayerRig.latestDialog
import com.brivetor.player.ui.phone.PlayerRig.pick
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import com.brivetor.stubs.StandInServers
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhonePlayerActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private var server: MockWebServer? = null
    private var panel: StandInServers? = null
    /**
     * A thread-safe list, because the server records bodies on its own threads while the test
     * reads them on the main thread.
     */
    private val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    @After fun stop() {
        server?.shutdown()
        panel?.stop()
    }

    /**
     * performClick returns true only when a click listener ran, so a view with no handler fails
     * the test.
     */
    private fun View.tap() = assertTrue(performClick())

    /** A live channel plays on ExoPlayer and becomes the auto-start channel and a history entry. */
    @Test
    fun playsLiveChannelOnExoPlayer() {
        PlayerRig.decoders()
        server = PlayerRig.server()
        val a = PlayerRig.launch("7", "LIVE", server!!.url("/live/u/p/7.ts").toString()).get()
        idleUntil { a.player.playbackState == Player.STATE_READY }
        // No VLC instance exists while ExoPlayer plays, and the PlayerView is bound to that same
        // player.
        assertNull(a.vlc)
        assertSame(a.player, a.findViewById<PlayerView>(R.id.playerView).player)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressContainer).visibility)
        // The live channel is stored as the recent entry under the "last" key.
        assertEquals("7", PhonePlayerActivity.recent(ctx, "last")!!.id)
        assertEquals("live", UserLibrary(ctx).getHistory().first().streamType)
    }

    /** A movie starts where it was left and keeps its new position on exit. */
    @Test
    fun playsMovieFromSavedPosition() {
        PlayerRig.decoders()
        server = PlayerRig.server()
        // Saves a position of 11 seconds for m1, which matches the check below for at least 11_000
        // ms after start.
        UserLibrary(ctx).saveProgress("m1", 11, 15)
        val a = PlayerRig.launch("m1", "MOVIE", server!!.url("/movie/u/p/m1.mp4").toString()).get()
        idleUntil { a.player.playbackState == Player.STATE_READY }
        assertTrue(a.player.currentPosition >= 11_000)
        a.findViewById<View>(R.id.btnBack).tap()
        assertTrue(a.isFinishing)
        assertTrue(UserLibrary(ctx).getProgress("m1")!!.position >= 11)
        // Unlike a live channel, the movie leaves no "last" entry after exit.
        assertNull(PhonePlayerActivity.recent(ctx, "last"))
    }

    /** Transport, gestures, lock, speed, aspect, tracks, info, quick channels, PiP, external player. */
    @Test
    fun controlsDriveThePlayer() {
        PlayerRig.decoders()
        server = PlayerRig.server()
        // Three channels with ids 0, 1 and 2, so the quick-channel switch below can be checked by
        // id.
        PlaylistManager.currentPlaylist = listOf("One", "Two", "Three").mapIndexed { i, n ->
            Channel("$i", n, server!!.url("/movie/u/p/$i.mp4").toString())
        }
        val a = PlayerRig.launch("0", "MOVIE", server!!.url("/movie/u/p/0.mp4").toString(), 0).get()
        idleUntil { a.player.playbackState == Player.STATE_READY }
        fun v(id: Int) = a.findViewById<View>(id)

        v(R.id.btnPlayPause).tap()
        assertFalse(a.player.playWhenReady)
        v(R.id.btnSeekForward).tap()
        // A forward seek from near the start lands at 10 s or later. The back seek that follows
        // returns below 5 s.
        assertTrue(a.player.currentPosition >= 10_000)
        v(R.id.btnSeekBack).tap()
        assertTrue(a.player.currentPosition < 5_000)
        v(R.id.btnPlayPause).tap()
        assertTrue(a.player.playWhenReady)

        // A drag up on the left half raises the brightness.
        val root = v(R.id.rootContainer)
        // Touches at x=20, in the left half, move y from 300 to 150, which is an upward drag of
        // 150 px.
        for ((act, y) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_MOVE to 150f)) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 20f, y, 0))
        }
        assertTrue(a.window.attributes.screenBrightness > 0.5f)
        assertEquals(View.VISIBLE, v(R.id.gestureBrightnessIcon).visibility)

        v(R.id.btnLock).tap()
        assertEquals(View.VISIBLE, v(R.id.lockOverlay).visibility)
        assertEquals(View.GONE, v(R.id.topBar).visibility)
        v(R.id.btnUnlock).tap()
        assertEquals(View.GONE, v(R.id.lockOverlay).visibility)

        v(R.id.btnSpeed).tap()
        // Option 4 of the speed dialog is expected to be 1.5x.
        pick(4)
        assertEquals(1.5f, a.player.playbackParameters.speed)
        v(R.id.btnAspectRatio).tap()
        // One press of the aspect button is expected to switch the view to FILL.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, (v(R.id.playerView) as PlayerView).resizeMode)
        v(R.id.btnAudioTracks).tap()
        pick(0)
        // Choosing the first audio track adds an audio override to the track selection parameters.
        assertTrue(a.player.trackSelectionParameters.overrides.keys.any { it.type == C.TRACK_TYPE_AUDIO })
        v(R.id.btnStreamInfo).tap()
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message)!!.text.contains("ExoPlayer"))

        v(R.id.btnQuickChannels).tap()
        val rv = v(R.id.rvQuickChannels) as RecyclerView
        assertEquals(3, rv.adapter!!.itemCount)
        a.findViewById<TextView>(R.id.etQuickChannelSearch).text = "thr"
        // Typing filters the list by name, so "thr" keeps only Three.
        assertEquals(1, rv.adapter!!.itemCount)
        idleUntil { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.tap()
        // Three has id "2", and choosing it also closes the drawer.
        assertEquals("2", a.channelId)
        assertEquals(View.GONE, v(R.id.quickChannelDrawerOverlay).visibility)

        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        v(R.id.btnPip).tap()
        assertTrue(a.isInPictureInPictureMode)
        v(R.id.btnExternalPlayer).tap()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent whose data is the URL of the channel now playing, which is
        // Three after the switch.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString!!.endsWith("/2.mp4"))
    }

    /** The stand-in panel's News One (101, 3 archive days, server in Europe/Istanbul), playing. */
    private fun newsOne(): PhonePlayerActivity {
        panel = StandInServers.start(0, 0, 0)
        PlaylistManager.saveMobileCredentials(ctx, "xtream", panel!!.panelUrl(), "alice", "alice123")
        val a = PlayerRig.launch("101", "LIVE", panel!!.panelUrl() + "/live/alice/alice123/101.ts").get()
        // Waits for the guide data before pressing the guide button, so the panel has rows to
        // show.
        idleUntil { a.epgListings.isNotEmpty() }
        a.findViewById<View>(R.id.btnEpg).tap()
        return a
    }

    private fun row(a: PhonePlayerActivity, i: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.rvEpgList)
        // The RecyclerView binds only rows near the visible area, so it is scrolled first and then
        // polled until the holder exists.
        rv.scrollToPosition(i)
        idleUntil { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The guide shows what is on; a past programme in the archive plays through the timeshift URL. */
    @Test
    fun epgShowsNowAndPlaysCatchUp() {
        val a = newsOne()
        val now = System.currentTimeMillis() / 1000
        // The on-air programme is the one whose start-inclusive, stop-exclusive range holds the
        // current epoch second.
        val onAir = a.epgListings.first { it.startSec() <= now && now < it.stopSec() }
        assertEquals(onAir.title, a.findViewById<TextView>(R.id.tvCurrentProgram).text)
        val past = a.epgListings[0]
        assertTrue(a.canCatchUp(past))
        row(a, 0).tap()
        // The catch-up start is formatted in the panel's time zone, not the device's. For example,
        // a 90-minute programme starting at 14:00 there is expected at
        // .../timeshift/<user>/<pass>/90/<day>:14-00/101.ts.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Europe/Istanbul") }
            .format(java.util.Date(past.startSec() * 1000))
        val minutes = (past.stopSec() - past.startSec()) / 60
        idleUntil { a.player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/timeshift/alice/alice123/$minutes/$start/101.ts") }
        // Starting catch-up also closes the guide panel.
        assertEquals(View.GONE, a.findViewById<View>(R.id.epgPanel).visibility)
    }

    /** The bell of a coming programme sets a reminder (asking for notifications), and clears it. */
    @Test
    fun reminderToggleFromPlayerGuide() {
        val a = newsOne()
        val now = System.currentTimeMillis() / 1000
        // The first programme that starts after now is the one taken for the reminder bell.
        val next = a.epgListings.indexOfFirst { it.startSec() > now }
        val bell = row(a, next).findViewById<View>(R.id.btnEpgReminder)
        bell.tap()
        assertTrue(ReminderManager.isReminderSet(ctx, "101", a.epgListings[next].startSec()))
        // Setting a reminder also requests POST_NOTIFICATIONS.
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        // A second tap on the same bell clears the reminder.
        bell.tap()
        assertFalse(ReminderManager.isReminderSet(ctx, "101", a.epgListings[next].startSec()))
    }

    /** With one paired TV, the playing stream goes to it through the backend. */
    @Test
    fun sendsPlayingStreamToPairedTv() {
        server = PlayerRig.server { r ->
            when (r.path) {
                "/auth/refresh" -> json("""{"accessToken":"acc","refreshToken":"ref"}""")
                "/devices/tvs" -> json("""{"tvs":[{"id":"tv1","friendlyName":"Lounge"}]}""")
                "/devices/send-to-tv" -> { requests += r.body.readUtf8(); json("{}") }
                else -> null
            }
        }
        // Points the backend at the mock server through this property, with the trailing slash
        // trimmed.
        System.setProperty("rada.backend.url", server!!.url("").toString().trimEnd('/'))
        // A saved refresh token lets the backend client call /auth/refresh before it lists the
        // TVs.
        PlaylistManager.saveRefreshToken(ctx, "ref")
        // VLC is chosen as the engine. The send uses the launch URL, which the test checks arrives
        // unchanged.
        PlayerRig.engine(HybridPlayer.ENGINE_VLC)
        val a = PlayerRig.launch("9", "LIVE", "http://127.0.0.1:1/live/u/p/9.ts").get()
        a.findViewById<View>(R.id.btnSendToTv).tap()
        // The toast marks that the send has finished, after which exactly one request body must
        // have been recorded.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        val body = JsonParser.parseString(requests.single()).asJsonObject
        assertEquals("tv1", body["tvId"].asString)
        assertEquals("http://127.0.0.1:1/live/u/p/9.ts", body["url"].asString)
        System.clearProperty("rada.backend.url")
    }
}
