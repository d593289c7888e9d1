/*
 * Tests PhoneMainActivity: tile counts and the playlist name taken from the active playlist, the
 * new-content snackbar, autostart of the last live channel, the idle screensaver, the rewarded-ad
 * gift strip and the playlist bottom sheet. Most tests first seed stored state (an ids cache file,
 * shared preferences, parental settings, a refresh token) and then launch the activity, because
 * the dashboard reads that state when it starts. Waits go through ScreenTest's waitUntil. The
 * screensaver test instead moves the paused main looper's clock directly.
 */
package com.brivetor.player.ui.phone

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.brivetor.player.R
import com.brivetor.player.data.AutoUpdateManager
import com.brivetor.player.data.LibraryItem
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistData
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.ScreensaverController
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.monetize.Billing
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest : ScreenTest() {

    private fun PhoneMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Fills the {n} placeholder of a count string, so count("count_channels", 5) puts 5 in place
     * of {n}.
     */
    private fun count(key: String, n: Int) = t(key).replace("{n}", n.toString())

    @Test
    fun countsComeFromTheActivePlaylistAndNewChannelsAreAnnounced() {
        signIn()
        // The last visit knew only channel 101 of alice's five.
        val key = "xtream_cache_${"${panel}_alice_${Integer.toHexString("alice123".hashCode())}".replace(Regex("[^a-zA-Z0-9]"), "_")}_get_live_streams_"
        // The file lists only channel 101 and is dated an hour back, so four of the five live
        // channels count as new.
        File(app.filesDir, "xtream_ids/$key.txt").apply { parentFile!!.mkdirs(); writeText("101") }
            .setLastModified(System.currentTimeMillis() - 3_600_000)
        AutoUpdateManager.recordUpdate(app)

        val a = launch<PhoneMainActivity>()
        waitUntil("counts") { a.text(R.id.tileLiveCount) == count("count_channels", 5) }
        assertEquals(count("count_movies", 3), a.text(R.id.tileMoviesCount))
        assertEquals(count("count_series", 2), a.text(R.id.tileSeriesCount))
        assertEquals(count("count_favorites", 0), a.text(R.id.tileLibraryCount))
        // With no name set, the tile shows the panel's host, taken as the text after "//" and
        // before the port colon.
        assertEquals(panel.substringAfter("//").substringBefore(":"), a.text(R.id.dashPlaylistName))

        // The expected text comes from the activity's own newContentMessage for 4 new live items:
        // 5 channels minus the 1 cached.
        val news = PhoneMainActivity.newContentMessage(app, XtreamClient.NewContent(4, 0, 0))!!
        waitUntil("new content snackbar") { views(a.window.decorView).any { (it as? TextView)?.text?.toString() == news } }

        a.findViewById<View>(R.id.tileLibrary).performClick()
        assertEquals(PhoneLibraryActivity::class.java.name, started(a).target())
        a.findViewById<View>(R.id.btnDashSettings).performClick()
        assertEquals(PhoneSettingsActivity::class.java.name, started(a).target())
    }

    @Test
    fun autostartOpensTheLastLiveChannelWhenSwitchedOnUnlessItIsHiddenAdult() {
        signIn()
        // What the player keeps as the last live channel it played.
        fun last(name: String) = app.getSharedPreferences("player_recent", 0).edit().putString("last",
            Gson().toJson(LibraryItem("101", name, null, "$panel/live/alice/alice123/101.ts", streamType = "live"))).commit()
        last("News One")
        // Autostart is off unless the preference is set, so this launch starts nothing.
        assertNull(started(launch<PhoneMainActivity>()))

        app.getSharedPreferences("iptv_prefs", 0).edit().putBoolean("autostart_last_channel", true).commit()
        // With autostart_last_channel true, the launch starts the player with the stored channel's
        // URL and type.
        val play = started(launch<PhoneMainActivity>())!!
        assertEquals(PhonePlayerActivity::class.java.name, play.target())
        assertEquals("$panel/live/alice/alice123/101.ts", play.getStringExtra("stream_url"))
        assertEquals("LIVE", play.getStringExtra("channel_type"))
        // current_index is passed as -1.
        assertEquals(-1, play.getIntExtra("current_index", 0))

        // The new stored name carries [18+]. With adult content hidden, the same launch starts
        // nothing.
        last("Night [18+]")
        ParentalControl.setAdultHidden(app, true)
        assertNull(started(launch<PhoneMainActivity>()))
    }

    @Test
    fun screensaverCoversTheIdleDashboardAndATouchRemovesIt() {
        signIn()
        ScreensaverController.setTimeoutMinutes(app, 1)
        val a = launch<PhoneMainActivity>()
        val overlay = { views(a.window.decorView).any { it.tag == "iptv_screensaver" } }
        // The timeout is one minute. At 59 s there is no overlay, and after 61 s the view tagged
        // iptv_screensaver is present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(!overlay())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(overlay())

        val now = SystemClock.uptimeMillis()
        // A single ACTION_DOWN on the activity removes the overlay.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertTrue(!overlay())
    }

    @Test
    fun giftStripShowsARewardedAdThatGrantsAdFreeTime() {
        signIn()
        val a = launch<PhoneMainActivity>()
        val gift = a.findViewById<TextView>(R.id.dashGift)
        assertEquals(t("gift_offer"), gift.text.toString())
        // Until a rewarded ad has loaded the strip says so; the tap that finds one shows it.
        waitUntil("reward") { gift.performClick(); Billing.adFreeLeftMs(app) > 0 }
        // Once the reward is granted, a toast confirms it, the strip text changes and its click
        // listener is removed.
        assertTrue(ShadowToast.showedToast(t("gift_granted")))
        assertTrue(gift.text.toString() != t("gift_offer"))
        assertTrue(!gift.hasOnClickListeners())
    }

    @Test
    fun playlistSheetAddsEditsAndSwitchesThePlaylist() {
        // The token is an account with no playlist, so the dashboard shows the add-playlist label
        // in place of a playlist name.
        PlaylistManager.saveRefreshToken(app, "account-without-playlist")
        val a = launch<PhoneMainActivity>()
        assertEquals("+ " + t("add_playlist"), a.text(R.id.dashPlaylistName))
        a.findViewById<View>(R.id.dashPlaylistName).performClick()
        val sheet = dialog() as BottomSheetDialog
        fun til(id: Int) = sheet.findViewById<TextInputLayout>(id)!!
        fun fill(user: String, pass: String) {
            til(R.id.tilSheetUrl).editText!!.setText(panel)
            til(R.id.tilSheetUser).editText!!.setText(user)
            til(R.id.tilSheetPass).editText!!.setText(pass)
            sheet.findViewById<View>(R.id.btnSheetSave)!!.performClick()
        }
        // The M3U tab hides the username field, and the Xtream tab shows it again.
        sheet.findViewById<View>(R.id.tabSheetM3u)!!.performClick()
        assertEquals(View.GONE, til(R.id.tilSheetUser).visibility)
        sheet.findViewById<View>(R.id.tabSheetXtream)!!.performClick()
        assertEquals(View.VISIBLE, til(R.id.tilSheetUser).visibility)

        fill("mallory", "guess")
        // Refused credentials put an error on the URL field, and the sheet stays open.
        waitUntil("refusal") { til(R.id.tilSheetUrl).error != null }
        assertTrue(sheet.isShowing)
        // Saving again without an edit asks the server again.
        sheet.findViewById<View>(R.id.btnSheetSave)!!.performClick()
        // Save is disabled while the server check runs.
        assertFalse(sheet.findViewById<View>(R.id.btnSheetSave)!!.isEnabled)
        waitUntil("refused again") { til(R.id.tilSheetUrl).error != null }
        fill("alice", "alice123")
        // Valid credentials close the sheet, show the playlist_saved toast and make Alice's
        // playlist the active one.
        waitUntil("saved") { !sheet.isShowing }
        assertEquals(t("playlist_saved"), ShadowToast.getTextOfLatestToast())
        val alice = PlaylistManager.activePlaylist(app)!!
        assertEquals("alice", alice.username)

        // A second playlist is kept, the active one stays (on the dashboard rebuilt with alice's).
        val b = launch<PhoneMainActivity>()
        // With no playlist passed, show opens a blank sheet for a new entry, and Xtream fields are
        // shown by default.
        PlaylistSheet.show(b) {}
        val second = dialog() as BottomSheetDialog
        second.findViewById<TextInputLayout>(R.id.tilSheetUrl)!!.editText!!.setText(panel)
        second.findViewById<TextInputLayout>(R.id.tilSheetUser)!!.editText!!.setText("bob")
        second.findViewById<TextInputLayout>(R.id.tilSheetPass)!!.editText!!.setText("bob456")
        second.findViewById<View>(R.id.btnSheetSave)!!.performClick()
        waitUntil("second saved") { !second.isShowing }
        // Bob's playlist is added after Alice's, and the active playlist does not change.
        assertEquals(listOf("alice", "bob"), PlaylistManager.savedPlaylists(app).map { it.username })
        assertEquals("alice", PlaylistManager.activePlaylist(app)!!.username)

        // Editing the active playlist to other credentials switches to them.
        PlaylistSheet.show(b, PlaylistManager.savedPlaylists(app).first { it.username == "bob" }) {}
        val edit = dialog() as BottomSheetDialog
        edit.findViewById<TextInputLayout>(R.id.tilSheetName)!!.editText!!.setText("Bob's")
        edit.findViewById<View>(R.id.btnSheetSave)!!.performClick()
        waitUntil("renamed") { !edit.isShowing }
        // Only the name changes, and the entry keeps Bob's credentials.
        assertEquals("Bob's", PlaylistManager.savedPlaylists(app).first { it.username == "bob" }.name)
        PlaylistSheet.show(b, alice) {}
        val switch = dialog() as BottomSheetDialog
        switch.findViewById<TextInputLayout>(R.id.tilSheetUser)!!.editText!!.setText("bob")
        switch.findViewById<TextInputLayout>(R.id.tilSheetPass)!!.editText!!.setText("bob456")
        // Alice's active entry is edited to Bob's username and password.
        switch.findViewById<View>(R.id.btnSheetSave)!!.performClick()
        waitUntil("switched") { !switch.isShowing }
        // Bob becomes active and no entry with Alice's username remains, so the edit replaced her
        // entry rather than adding another.
        assertEquals("bob", PlaylistManager.activePlaylist(app)!!.username)
        assertEquals(listOf<PlaylistData>(), PlaylistManager.savedPlaylists(app).filter { it.username == "alice" })
    }
}
