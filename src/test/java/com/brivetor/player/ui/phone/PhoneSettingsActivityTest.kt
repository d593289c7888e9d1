/*
 * Tests PhoneSettingsActivity with a MockWebServer standing in for the backend, which the app
 * reaches through a system property. setUp routes the backend paths used here and resets playlists
 * and the PIN. Each test taps a settings row found by its view tag, works the dialog that opens
 * with pick and press, and then reads the result back through the same managers the rest of the
 * app reads. Actions that call the backend are awaited with waitFor, which keeps idling the looper
 * and sleeping in real time until a toast, an error or a closed dialog shows that the call has
 * ended.
 */
package com.brivetor.player.ui.phone

import android.content.Context
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.brivetor.player.R
import com.brivetor.player.data.AutoUpdateInterval
import com.brivetor.player.data.AutoUpdateManager
import com.brivetor.player.data.CategoryManager
import com.brivetor.player.data.CategorySortMode
import com.brivetor.player.data.ChannelNameFilter
import com.brivetor.player.data.ChannelSortMode
import com.brivetor.player.data.EpgManager
import com.brivetor.player.data.I18n
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistData
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.ProgramReminder
import com.brivetor.player.data.ReminderManager
import com.brivetor.player.data.ScreensaverController
import com.brivetor.player.data.SeriesFollow
import com.brivetor.player.data.UiScaleManager
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.monetize.Billing
import com.brivetor.player.player.HybridPlayer
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen against a MockWebServer backend: every row through its real dialog. */
@RunWith(RobolectricTestRunner::class)
class PhoneSettingsActivityTest {

    /**
     * A getter, so each use returns the application of the test that is running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Reads a clone, so the body kept with the recorded request stays unread.
                val body = request.body.clone().readUtf8()
                fun json(s: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(s)
                // Any path not routed below gets 404 with an empty JSON object.
                return when (request.path) {
                    "/auth/refresh" -> json("""{"accessToken":"acc"}""")
                    "/auth/change-password" -> if (body.contains("\"currentPassword\":\"old\""))
                        json("""{"accessToken":"acc2","refreshToken":"ref2"}""")
                        else json("""{"error":"Current password is incorrect"}""", 400)
                    "/devices/pair-tv-code-demo" -> if (body.contains("\"code\":\"123456\"")) json("{}")
                        else json("""{"error":"Invalid code"}""", 400)
                    "/subscription/playlists" -> json("""{"playlists":[{"type":"m3u","url":"http://remote.example/r.m3u","name":"Remote"}]}""")
                    else -> json("{}", 404)
                }
            }
        }
        server.start()
        // server.url("/") ends with a slash, and trimming it leaves the base address without one.
        System.setProperty("rada.backend.url", server.url("/").toString().trimEnd('/'))
        // Starts every test with no saved playlists and a PIN of 0000, which the PIN test enters
        // as the current one.
        PlaylistManager.clear(ctx)
        ParentalControl.setPin(ctx, "0000")
    }

    @After
    fun tearDown() {
        // Cleared so that the server address does not carry over into later tests in the same JVM.
        System.clearProperty("rada.backend.url")
        server.shutdown()
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun launch(intent: Intent = Intent(ctx, PhoneSettingsActivity::class.java)) =
        Robolectric.buildActivity(PhoneSettingsActivity::class.java, intent).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(cond: () -> Boolean) {
        // At most 400 rounds of a looper idle and a 10 ms sleep, roughly four seconds of real
        // time, before the test fails.
        repeat(400) { idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun tap(act: PhoneSettingsActivity, tag: String) {
        act.findViewById<LinearLayout>(R.id.settingsContainer).findViewWithTag<View>(tag).performClick()
        idle()
    }

    /**
     * Fails with a cast error if the newest dialog is not an AlertDialog, such as the bottom sheet
     * in the playlist test.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(i: Int) {
        val lv = dialog().listView
        // Passes the adapter's real row view, so the click listener receives a view and not null.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, 0)
        idle()
    }

    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }

    /**
     * Null when no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    private fun t(key: String) = I18n.t(ctx, key)

    @Test
    fun settingsChangeAndReadBackWhereTheCodeReadsThem() {
        PlaylistManager.saveMobileM3u(ctx, "http://a.example/a.m3u")
        val act = launch()
        tap(act, "grid_size"); pick(2)
        tap(act, "screensaver"); pick(3)
        tap(act, "category_sort"); pick(1)
        tap(act, "channel_sort"); pick(2)
        tap(act, "auto_update"); pick(3)
        tap(act, "player_engine"); pick(2)
        tap(act, "live_format"); pick(1)
        // The assertion below shows row 15 of the offset list giving 3 h, that is 10800 s.
        tap(act, "epg_offset"); pick(15)
        // Each switch is tapped once, so it flips from its default; the checks below show which
        // way each one ends up.
        listOf("clean_prefixes", "notif_new_content", "notif_new_episodes", "autostart_last_channel", "hide_adult")
            .forEach { tap(act, it) }
        tap(act, "custom_epg")
        dialog().findViewById<EditText>(android.R.id.edit)!!.setText("http://epg.example/guide.xml")
        press(BUTTON_POSITIVE)

        assertEquals(UiScaleManager.GridScale.LARGE, UiScaleManager.getScale(ctx))
        assertEquals(5, ScreensaverController.getTimeoutMinutes(ctx))
        assertEquals(CategorySortMode.AZ, CategoryManager.getSortMode(ctx, "movies"))
        assertEquals(ChannelSortMode.ZA, CategoryManager.getChannelSortMode(ctx, "live"))
        assertEquals(AutoUpdateInterval.MANUAL, AutoUpdateManager.getInterval(ctx))
        val prefs = ctx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        assertEquals(HybridPlayer.ENGINE_VLC, prefs.getString(HybridPlayer.PREF_KEY_ENGINE, null))
        // Row 1 of the live format list makes built stream URLs end in .m3u8.
        assertTrue(XtreamClient(ctx, "http://p.example", "u", "p").buildStreamUrl("7").endsWith("/7.m3u8"))
        assertEquals(3 * 3600L, EpgManager.offsetSec)
        assertEquals("BBC One", ChannelNameFilter.clean("UK: BBC One"))
        assertFalse(prefs.getBoolean(PhoneMainActivity.PREF_NEW_CONTENT, true))
        assertFalse(SeriesFollow.enabled(ctx))
        assertTrue(prefs.getBoolean("autostart_last_channel", false))
        assertTrue(ParentalControl.isAdultHidden(ctx))
        // The custom XMLTV URL is stored per playlist, keyed by the active playlist, which here is
        // the one saved at the start.
        val key = PlaylistManager.keyOf(PlaylistManager.activePlaylist(ctx)!!)
        assertEquals("http://epg.example/guide.xml", EpgManager.getCustomXmltvUrl(ctx, key))

        // Neutral and then positive leave that playlist with no custom URL.
        tap(act, "custom_epg"); press(BUTTON_NEUTRAL); press(BUTTON_POSITIVE)
        assertNull(EpgManager.getCustomXmltvUrl(ctx, key))
        // The index of "fr" is looked up, so the test does not depend on where French sits in
        // LANGUAGES.
        tap(act, "language"); pick(I18n.LANGUAGES.indexOfFirst { it.code == "fr" })
        assertEquals("fr", I18n.getLang(ctx))
    }

    @Test
    fun languagePickShowsTheScreenInThatLanguage() {
        // The controller is kept, so the title is read through screen.get() after the pick.
        val screen = Robolectric.buildActivity(PhoneSettingsActivity::class.java).setup()
        tap(screen.get(), "language"); pick(I18n.LANGUAGES.indexOfFirst { it.code == "de" })
        // The pick recreates the screen, as the system does on a device.
        assertEquals("Einstellungen", screen.get().findViewById<TextView>(R.id.settingsTitle).text.toString())
    }

    @Test
    fun hiddenCategoriesUnhideOneThenAll() {
        CategoryManager.hideCategory(ctx, "1", "News", "live")
        CategoryManager.hideCategory(ctx, "2", "Sports", "movies")
        val act = launch()
        // Row 0 is News, id 1; after confirming, only Sports, id 2, stays hidden.
        tap(act, "hidden_categories"); pick(0); press(BUTTON_POSITIVE)
        assertEquals(listOf("2"), CategoryManager.getHiddenCategories(ctx).map { it.id })
        tap(act, "hidden_categories"); press(BUTTON_NEUTRAL); press(BUTTON_POSITIVE)
        assertTrue(CategoryManager.getHiddenCategories(ctx).isEmpty())
    }

    @Test
    fun remindersListDeleteOneThenClearAll() {
        val now = System.currentTimeMillis() / 1000
        // Two reminders one and two hours ahead, with ids c_3600 and c_7200; the earlier one is
        // row 0 and is the one deleted.
        listOf(3600L, 7200L).forEach {
            ReminderManager.scheduleReminder(ctx, ProgramReminder("c_$it", "c", "Chan", programTitle = "Show $it", startSec = now + it, stopSec = now + it + 1800))
        }
        val act = launch()
        tap(act, "reminders"); pick(0); press(BUTTON_POSITIVE)
        assertEquals(listOf("c_7200"), ReminderManager.getAllReminders(ctx).map { it.id })
        tap(act, "reminders"); press(BUTTON_NEUTRAL); press(BUTTON_POSITIVE)
        assertTrue(ReminderManager.getAllReminders(ctx).isEmpty())
    }

    @Test
    fun playlistsUseDeleteAndEdit() {
        PlaylistManager.saveMobileM3u(ctx, "http://a.example/a.m3u")
        PlaylistManager.addPlaylist(ctx, PlaylistData("m3u", "http://b.example/b.m3u", "", "", "B"))
        val act = launch()
        // Row 0 on a playlist that is not active makes it the active one; row 2 on the other one
        // deletes it.
        tap(act, "playlist:http://b.example/b.m3u"); pick(0)
        assertEquals("http://b.example/b.m3u", PlaylistManager.activePlaylist(ctx)?.url)
        tap(act, "playlist:http://a.example/a.m3u"); pick(2)
        assertEquals(listOf("http://b.example/b.m3u"), PlaylistManager.savedPlaylists(ctx).map { it.url })
        // Row 0 again, now on the playlist that is already active, opens a bottom sheet instead.
        tap(act, "playlist:http://b.example/b.m3u"); pick(0)
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)
    }

    @Test
    fun rowsOpenTheGuidePaywallAndTip() {
        val act = launch()
        for ((tag, screen) in listOf("epg_guide" to PhoneEpgActivity::class, "subscription" to PhonePaywallActivity::class,
                "support_app" to PhoneTipActivity::class)) {
            tap(act, tag)
            // nextStartedActivity takes the started intents in order, so each row is checked
            // against the screen it started itself.
            assertEquals(screen.java.name, shadowOf(act).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun accountSyncPullsPlaylistsThenLogoutClearsTheSession() {
        // A stored refresh token counts as signed in; the mock answers /auth/refresh with the
        // access token "acc".
        PlaylistManager.saveRefreshToken(ctx, "ref")
        Billing.setCovered(ctx, true) // paid, set by the test alone
        val act = launch()
        tap(act, "account"); tap(act, "account_sync")
        waitFor { toast() == t("sync_done") }
        // Only the remote playlist is saved, since setUp left the list empty.
        assertEquals(listOf("http://remote.example/r.m3u"), PlaylistManager.savedPlaylists(ctx).map { it.url })
        tap(act, "logout"); press(BUTTON_POSITIVE)
        // Logout empties the refresh token, starts the login screen and finishes the settings
        // screen.
        assertEquals("", PlaylistManager.getRefreshToken(ctx))
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun changePasswordChecksEmptyFieldsAndTheCurrentPassword() {
        PlaylistManager.saveRefreshToken(ctx, "ref")
        val act = launch()
        tap(act, "account"); tap(act, "change_password")
        val d = dialog()
        val tilCurrent = d.findViewById<TextInputLayout>(R.id.tilCurrentPassword)!!
        val submit = d.findViewById<View>(R.id.btnChangePwSubmit)!!
        // With empty fields the submit only marks the field as required, and the request count of
        // zero shows nothing was sent.
        submit.performClick(); idle()
        assertEquals(t("field_required"), tilCurrent.error)
        assertEquals(0, server.requestCount)

        // "bad" gets a 400 from the mock, and the field shows the translated invalid_credentials
        // text rather than the server's message.
        d.findViewById<EditText>(R.id.etCurrentPassword)!!.setText("bad")
        d.findViewById<EditText>(R.id.etNewPassword)!!.setText("n3w-pass")
        submit.performClick()
        waitFor { tilCurrent.error != null }
        assertEquals(t("invalid_credentials"), tilCurrent.error)

        // "old" succeeds, so the dialog closes and the refresh token becomes "ref2" from the
        // response.
        d.findViewById<EditText>(R.id.etCurrentPassword)!!.setText("old")
        submit.performClick()
        waitFor { !d.isShowing }
        assertEquals("ref2", PlaylistManager.getRefreshToken(ctx))
        assertEquals(t("password_changed"), toast())
    }

    @Test
    fun pairTvWithTheLinkCodeThenBadAndEmptyCodes() {
        PlaylistManager.saveRefreshToken(ctx, "ref")
        // A pair_code extra opens the pairing dialog at launch with the code already filled in.
        val act = launch(Intent(ctx, PhoneSettingsActivity::class.java).putExtra("pair_code", "123456"))
        assertEquals("123456", dialog().findViewById<EditText>(android.R.id.edit)!!.text.toString())
        press(BUTTON_POSITIVE)
        waitFor { toast() == t("pair_tv_success") }
        // takeRequest blocks until a request arrives, and earlier requests such as the token
        // refresh are skipped until the pairing call is found.
        val pair = generateSequence { server.takeRequest() }.first { it.path == "/devices/pair-tv-code-demo" }
        // The bearer token is the "acc" returned by /auth/refresh, so the pairing call goes out
        // only after a refresh.
        assertEquals("Bearer acc", pair.getHeader("Authorization"))

        tap(act, "account"); tap(act, "pair_tv")
        dialog().findViewById<EditText>(android.R.id.edit)!!.setText("999")
        press(BUTTON_POSITIVE)
        // The server's error text follows the translated prefix after a colon.
        waitFor { toast() == t("pair_tv_error") + ": Invalid code" }
        tap(act, "pair_tv"); press(BUTTON_POSITIVE)
        // An empty code is rejected on the spot, so the toast is checked without waiting.
        assertEquals(t("pair_code_empty"), toast())
    }

    @Test
    fun changePinAsksTheCurrentOneThenStoresTheNewOne() {
        tap(launch(), "change_pin")
        fun keys(pin: String) {
            val v = ShadowDialog.getLatestDialog().window!!.decorView
            // Each digit character indexes pinKeys, so '1' clicks R.id.pinKey1.
            pin.forEach { v.findViewById<TextView>(pinKeys[it - '0']).performClick() }
            // Moves the fake clock 400 ms so anything the dialog posts after the entry can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        // The current PIN 0000 from setUp comes first, then the new one.
        keys("0000")
        keys("1234")
        assertEquals("1234", ParentalControl.getPin(ctx))
        assertEquals(t("pin_updated"), toast())
    }

    /**
     * Ordered by digit, because keys() indexes this list with the digit's value.
     */
    private val pinKeys = listOf(R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4,
        R.id.pinKey5, R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9)
}
