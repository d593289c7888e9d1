/*
 * Drives the phone guide, library, PIN and tip screens through Robolectric. It builds on the
 * ScreenTest helpers for launching activities, reading started intents, dialogs and toasts. Each
 * test acts on real views, found by id or by text, and then checks the visible result, the intent
 * that was started, or the state left in ReminderManager, UserLibrary, PlaylistManager or
 * ParentalControl. The guide lists channels only after signIn, so the first test checks the
 * signed-out message before signing in.
 */
package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.R
import com.brivetor.player.data.LibraryItem
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.ReminderManager
import com.brivetor.player.data.UserLibrary
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideLibraryTest : ScreenTest() {

    @Test
    fun epgGuideListsChannelsOpensThemAndSetsReminders() {
        val none = launch<PhoneEpgActivity>()
        assertEquals(t("epg_need_playlist"), none.findViewById<TextView>(R.id.epgEmpty).text)

        signIn()
        val a = launch<PhoneEpgActivity>()
        val rows = a.findViewById<ViewGroup>(R.id.epgChannelList)
        // The guide fills its list asynchronously, so the test waits for all five channel rows
        // before touching any of them.
        waitUntil("guide") { rows.childCount == 5 }
        val first = rows.getChildAt(0)
        assertEquals("News One", first.findViewById<TextView>(R.id.epgChannelName).text)
        first.performClick()
        val play = started(a)!!
        assertEquals(PhonePlayerActivity::class.java.name, play.target())
        assertEquals("101", play.getStringExtra("channel_id"))

        // A programme still to come sets a reminder; the rebuilt row shows its bell.
        val cells = first.findViewById<ViewGroup>(R.id.epgCellsContainer)
        // Only cells with a click listener can set a reminder. The first such cell is taken, and
        // the programme title is read from its first child TextView.
        val next = (0 until cells.childCount).map { cells.getChildAt(it) }.first { it.hasOnClickListeners() }
        val title = ((next as ViewGroup).getChildAt(0) as TextView).text.toString()
        next.performClick()
        assertEquals(1, ReminderManager.getAllReminders(app).size)
        // The row is read again from the list instead of reusing first, because setting the
        // reminder rebuilds the row views.
        val rebuilt = rows.getChildAt(0).findViewById<ViewGroup>(R.id.epgCellsContainer)
        assertTrue(views(rebuilt).any { (it as? TextView)?.text == "🔔 $title" })

        // A second refresh while the first still loads replaces it without an error.
        a.findViewById<View>(R.id.epgRefresh).performClick()
        a.findViewById<View>(R.id.epgRefresh).performClick()
        waitUntil("reloaded") { rows.childCount == 5 }
        // The sleep and idle let any callback still pending from the replaced first load reach the
        // main thread. A status text that is still visible afterwards would mean an error was
        // shown.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.epgStatusText).visibility)
        a.findViewById<View>(R.id.epgBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun libraryTabsOpenTheirItemsAndRemoveOrClearThem() {
        val lib = UserLibrary(app)
        lib.toggleFavorite(LibraryItem(id = "201", name = "The Long Road", url = "$panel/movie/a/b/201.mp4", streamType = "movie"))
        lib.addToHistory(LibraryItem(id = "101", name = "News One", url = "$panel/live/a/b/101.ts", streamType = "live"))
        val a = launch<PhoneLibraryActivity>()
        val grid = a.findViewById<RecyclerView>(R.id.libGrid)
        grid.cell(0).performClick()
        assertEquals("201", started(a)!!.getStringExtra("movie_id"))

        // Tab 1 is history, whose single entry is the live channel 101 added above. Tab 0 holds
        // the favourite movie 201.
        a.findViewById<ViewGroup>(R.id.libTabs).getChildAt(1).performClick()
        grid.cell(0).performClick()
        val play = started(a)!!
        assertEquals(PhonePlayerActivity::class.java.name, play.target())
        // Opening a history item replaces the current playlist with just that item.
        assertEquals(listOf("News One"), PlaylistManager.currentPlaylist.map { it.name })

        a.findViewById<View>(R.id.libClear).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("history cleared") { lib.getHistory().isEmpty() }
        assertEquals(t("lib_empty_history"), a.findViewById<TextView>(R.id.libEmpty).text)
        // A second clear on the now empty history shows a toast instead of a confirmation dialog.
        a.findViewById<View>(R.id.libClear).performClick()
        assertEquals(t("history_already_empty"), toast())

        a.findViewById<ViewGroup>(R.id.libTabs).getChildAt(0).performClick()
        grid.cell(0).performLongClick()
        val list: ListView = (dialog() as AlertDialog).listView
        // Picking the first entry of the long-press menu removes the favourite.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertTrue(lib.getFavorites().isEmpty())
        a.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pinDialogSetsThePinVerifiesItAndCancels() {
        val a = launch<PhoneLibraryActivity>()
        // Records every callback as (ok, pin), so the final count shows which entries answered.
        val results = mutableListOf<Pair<Boolean, String>>()
        fun enter(mode: String, pin: String) {
            PhonePinDialogFragment.show(a, mode, "PIN", "") { ok, p -> results += ok to p }
            val d = dialog()!!
            // Maps each digit to its key by its char offset from '0'. For example, "1234" taps
            // pinKey1, pinKey2, pinKey3 and then pinKey4.
            pin.forEach { d.findViewById<View>(listOf(R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4,
                R.id.pinKey5, R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9)[it - '0']).performClick() }
            // Advances the main looper clock 300 ms, so work posted with a delay after the last
            // digit runs before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        enter(PhonePinDialogFragment.MODE_SET, "1234")
        assertEquals(listOf(true to "1234"), results)
        assertTrue(ParentalControl.verifyPin(app, "1234"))

        enter(PhonePinDialogFragment.MODE_VERIFY, "9999")
        // A wrong PIN leaves the dialog open with its error shown and adds no result. Only the
        // cancel below adds (false, "").
        val d = dialog()!!
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.pinError).visibility)
        assertTrue(d.isShowing)
        d.findViewById<View>(R.id.pinCancel).performClick()
        assertEquals(false to "", results.last())
        assertFalse(d.isShowing)

        enter(PhonePinDialogFragment.MODE_VERIFY, "1234")
        assertEquals(true to "1234", results.last())
        // There are three results: the set, the cancel and the correct verify. This shows that the
        // wrong 9999 entry added none.
        assertEquals(3, results.size)
    }

    @Test
    fun tipScreenPicksAnAmountAndReportsTheStoreUnavailable() {
        val a = launch<PhoneTipActivity>()
        val all = { views(a.window.decorView).filterIsInstance<TextView>() }
        (all().first { it.text == t("tip_coffee") }.parent.parent as View).performClick()
        // The buy button carries the price of the picked amount in its label.
        val buy = all().first { it.text == "${t("tip_button")} ($0.99)" }
        buy.performClick()
        assertEquals(t("store_unavailable"), toast())
        views(a.window.decorView).first { it.contentDescription == t("cancel") }.performClick()
        assertTrue(a.isFinishing)
    }
}
