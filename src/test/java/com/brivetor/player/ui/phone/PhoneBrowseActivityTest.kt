/*
 * Tests PhoneBrowseActivity against a local MockWebServer that answers both the panel's action
 * queries and an M3U download, so the feed, chips, category sheet and channel grid come from known
 * data. The dispatcher serves /list.m3u as text, answers a category action from cats and a stream
 * action from streams filtered by category_id, and gives an auth reply to anything else. Each test
 * first saves either Xtream credentials or an M3U URL through PlaylistManager, then opens the
 * activity on a tab and waits with until for the adapter it expects. ParentalControl state is
 * reset after each test because it outlives the activity.
 */
package com.brivetor.player.ui.phone

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.R
import com.brivetor.player.data.CategoryManager
import com.brivetor.player.data.I18n
import com.brivetor.player.data.ParentalControl
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.UserLibrary
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Browse against a local panel (player_api.php) and M3U list. */
@RunWith(RobolectricTestRunner::class)
class PhoneBrowseActivityTest {
    /**
     * Resolved on each access, so it returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    /**
     * Category lists per action. Live category 9 carries the adult name used by the
     * parental-control tests.
     */
    private val cats = mapOf(
        "get_live_categories" to listOf(cat("1", "News"), cat("2", "Sports"), cat("9", "XXX 18+")),
        "get_vod_categories" to listOf(cat("10", "Action")),
        "get_series_categories" to listOf(cat("20", "Comedy")),
    )
    /**
     * Streams per action, each tagged with a category_id so the dispatcher can filter them. Live
     * streams 1 and 2 fall in News, 3 in Sports and 4 in category 9.
     */
    private val streams = mapOf(
        "get_live_streams" to listOf(live(1, "CNN", "1"), live(2, "BBC", "1"), live(3, "Arena", "2"), live(4, "Hot", "9")),
        "get_vod_streams" to listOf(mapOf("stream_id" to 5, "name" to "Heat", "category_id" to "10", "container_extension" to "mp4")),
        "get_series" to listOf(mapOf("series_id" to 7, "name" to "Sitcom", "category_id" to "20")),
    )
    /**
     * Its group titles and URL paths give live, movie and series entries. The first group title
     * names two groups separated by a semicolon.
     */
    private val m3u = """#EXTM3U
        |#EXTINF:-1 group-title="News;Sports",Rai
        |http://h/live/u/p/1.ts
        |#EXTINF:-1 group-title="Drama Movies",Up
        |http://h/movie/u/p/6.mkv
        |#EXTINF:-1 group-title="Action Movies",Heat
        |http://h/movie/u/p/5.mp4
        |#EXTINF:-1 group-title="Dizi",Show S01E01
        |http://h/series/u/p/7.mp4
        |""".trimMargin()

    private fun cat(id: String, name: String) = mapOf("category_id" to id, "category_name" to name)
    private fun live(id: Int, name: String, cat: String) = mapOf("stream_id" to id, "name" to name, "category_id" to cat)

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                if (url.encodedPath == "/list.m3u") return MockResponse().setBody(m3u)
                val action = url.queryParameter("action")
                val catId = url.queryParameter("category_id")
                // A category action returns its list whole. A stream action returns only the items
                // whose category_id equals the query value, or every item when no category_id is
                // sent. For example, get_live_streams with category_id=1 returns CNN and BBC.
                val body = cats[action] ?: streams[action]?.filter { catId == null || it["category_id"] == catId }
                // Any other request, including one with no action, gets a user_info reply with
                // auth set to 1.
                return MockResponse().setBody(Gson().toJson(body ?: mapOf("user_info" to mapOf("auth" to 1))))
            }
        }
        server.start()
    }

    @After fun stop() {
        server.shutdown()
        ParentalControl.setAdultHidden(app, false)
        ParentalControl.setUnlocked(false)
    }

    private fun xtream() = PlaylistManager.saveMobileCredentials(app, "xtream", server.url("/").toString().trimEnd('/'), "u", "p")

    private fun open(tab: String): PhoneBrowseActivity =
        Robolectric.buildActivity(PhoneBrowseActivity::class.java, Intent(app, PhoneBrowseActivity::class.java).putExtra("tab", tab)).setup().get()

    /**
     * Polls up to 500 times, draining the main looper and sleeping 10 ms between tries, which
     * gives about five seconds plus looper work before the AssertionError. The first non-null
     * value is returned.
     */
    private fun <T : Any> until(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun PhoneBrowseActivity.content(): RecyclerView = findViewById(R.id.contentGrid)
    /**
     * Both helpers wait on the adapter's type, because the same content RecyclerView switches
     * between the feed and a channel grid.
     */
    private fun PhoneBrowseActivity.feed() = until { content().adapter as? PhoneBrowseActivity.FeedAdapter }
    private fun PhoneBrowseActivity.grid() = until { content().adapter as? PhoneBrowseActivity.ChannelGridAdapter }
    /**
     * Finds a sidebar chip by its exact text. first throws NoSuchElementException when no chip
     * matches.
     */
    private fun PhoneBrowseActivity.chip(name: String) =
        findViewById<ViewGroup>(R.id.categorySidebarChipsInner).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView }.first { it.text == name } }
    private fun PhoneBrowseActivity.chips() =
        findViewById<ViewGroup>(R.id.categorySidebarChipsInner).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }

    /** Lays the list out and returns the holder at [i]. */
    private fun RecyclerView.holder(i: Int): RecyclerView.ViewHolder {
        // A forced measure and layout at a fixed 1080x4000 makes the RecyclerView create holders
        // for the visible positions. Without a layout pass the lookup can return null, and the !!
        // then throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(i)!!
    }

    private fun sheetNames(): List<String> {
        // Waits for the latest dialog to be a bottom sheet that is showing, because the sheet is
        // dismissed and reopened after sorting or hiding.
        val sheet = until { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.takeIf { it.isShowing } }
        val list = sheet.findViewById<RecyclerView>(R.id.sheetCategoryList)!!
        // Reads the adapter rows rather than the child views, so rows outside the visible area are
        // included.
        return (list.adapter as PhoneBrowseActivity.CategoryAdapter).rows.map { it.name }
    }

    @Test fun browseLiveOpensThePlayer() {
        xtream()
        val act = open("live")
        // All three live categories appear, the adult one included, because nothing in this test
        // turns adult hiding on.
        assertEquals(listOf("News", "Sports", "XXX 18+"), act.feed().rows.map { it.title })
        act.chip("News").performClick()
        assertEquals(listOf("CNN", "BBC"), act.grid().items.map { it.name })
        // Position 1 is BBC, stream 2, so the player gets channel_id "2" and current_index 1, and
        // the playlist becomes the two channels of the category.
        act.content().holder(1).itemView.performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(PhonePlayerActivity::class.java.name, started.component!!.className)
        assertEquals("2", started.getStringExtra("channel_id"))
        // The stream URL is the base joined with live/user/pass/id.ts, built from the saved
        // credentials u and p.
        assertEquals(server.url("/").toString() + "live/u/p/2.ts", started.getStringExtra("stream_url"))
        assertEquals("LIVE", started.getStringExtra("channel_type"))
        assertEquals(1, started.getIntExtra("current_index", -1))
        assertEquals(listOf("CNN", "BBC"), PlaylistManager.currentPlaylist.map { it.name })
    }

    @Test fun browseMoviesOfAnM3uOpensTheDetail() {
        PlaylistManager.saveMobileM3u(app, server.url("/list.m3u").toString())
        val act = open("movies")
        val feed = act.feed()
        // M3U groups of the movie type only, in name order; the hero is the first movie.
        assertEquals(listOf("Action Movies", "Drama Movies"), feed.rows.map { it.title })
        (act.content().holder(0) as PhoneBrowseActivity.FeedAdapter.HeroVH).binding.heroImage.performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(PhoneMovieDetailActivity::class.java.name, started.component!!.className)
        assertEquals("Heat", started.getStringExtra("movie_name"))
        // The URL is taken unchanged from the M3U line, and the expected extension matches its
        // file suffix.
        assertEquals("http://h/movie/u/p/5.mp4", started.getStringExtra("movie_url"))
        assertEquals("mp4", started.getStringExtra("movie_ext"))
    }

    @Test fun browseSeriesOpensTheDetailAndKeepsTheList() {
        xtream()
        val act = open("series")
        act.feed()
        val hero = act.content().holder(0) as PhoneBrowseActivity.FeedAdapter.HeroVH
        // The series hero is Sitcom, the only series the panel returns.
        hero.binding.heroPlay.performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(PhoneSeriesDetailActivity::class.java.name, started.component!!.className)
        assertEquals("7", started.getStringExtra("series_id"))
        assertEquals("Sitcom", started.getStringExtra("series_name"))
        // "My list" adds a favourite, which brings the library row in.
        hero.binding.heroList.performClick()
        assertTrue(UserLibrary(app).isFavorite("7"))
        // Waits until the sidebar chips include the localised favourites label.
        until { act.chips().takeIf { I18n.t(app, "favorites") in it } }
    }

    @Test fun manageCategoriesSearchSortAndHide() {
        xtream()
        val act = open("live")
        act.feed()
        act.findViewById<View>(R.id.btnCategoryPicker).performClick()
        // The sheet lists an All categories row before the panel categories.
        assertEquals(listOf("All categories", "News", "Sports", "XXX 18+"), sheetNames())
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<EditText>(R.id.sheetSearchInput)!!.setText("spo")
        // While search text is set, the All categories row is left out and matching ignores case,
        // since "spo" finds Sports.
        assertEquals(listOf("Sports"), sheetNames())
        // Sort Z-A: the sheet reopens in the new order.
        sheet.findViewById<View>(R.id.btnSheetSort)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        // The option at index 2 is expected to give Z-A order. The sheet is replaced, so until
        // keeps polling the latest showing sheet rather than the old reference.
        until { sheetNames().takeIf { it == listOf("All categories", "XXX 18+", "Sports", "News") } }
        // Long press hides after the confirmation; the sheet reopens without it.
        val list = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.sheetCategoryList)!!
        // In that order position 2 is Sports, category 2, which is the one checked as hidden
        // below.
        list.holder(2).itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { sheetNames().takeIf { it == listOf("All categories", "XXX 18+", "News") } }
        assertTrue(CategoryManager.isHidden(app, "2"))
        // Hiding also removes the chip from the sidebar straight away.
        assertEquals(listOf("All categories", "XXX 18+", "News"), act.chips())
        // Channel order A-Z applies to the category grid (the panel sends CNN, BBC).
        act.chip("News").performClick()
        act.grid()
        act.findViewById<View>(R.id.btnChannelSort).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Polls because the grid may be rebuilt after the choice. The option at index 1 is the one
        // expected to put BBC before CNN.
        until { act.grid().items.map { it.name }.takeIf { it == listOf("BBC", "CNN") } }
    }

    @Test fun adultCategoryNeedsThePin() {
        ParentalControl.setAdultHidden(app, true)
        xtream()
        val act = open("live")
        // Hidden adult content stays out of the feed, while its category is still offered.
        assertEquals(listOf("News", "Sports"), act.feed().rows.map { it.title })
        // Tapping the adult chip opens the PIN dialog instead of the grid.
        act.chip("XXX 18+").performClick()
        val pin = ShadowDialog.getLatestDialog()
        // Four taps of key 0 enter 0000. No PIN is set in this test, and the grid is expected to
        // open afterwards.
        repeat(4) { pin.findViewById<View>(R.id.pinKey0).performClick() }
        // Advances the clock 400 ms, so work posted with a delay after the last digit completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Only stream 4, Hot, belongs to category 9.
        assertEquals(listOf("Hot"), act.grid().items.map { it.name })
    }

    @Test fun categoriesFollowTheSourceHiddenAndSortRules() {
        xtream()
        val act = open("live")
        act.feed()
        // Changes made directly through CategoryManager are picked up by fetchCategories without
        // reopening the activity.
        CategoryManager.hideCategory(app, "1", "News", "live")
        CategoryManager.setSortMode(app, "live", com.brivetor.player.data.CategorySortMode.ZA)
        // With News hidden and Z-A order, the live categories 1, 2 and 9 reduce to XXX 18+
        // followed by Sports.
        assertEquals(listOf("XXX 18+", "Sports"), runBlocking { act.fetchCategories() }.map { it.categoryName })
        // An M3U splits one list by detected type; an item in "A;B" counts in both groups.
        PlaylistManager.saveMobileM3u(app, server.url("/list.m3u").toString())
        val m3uAct = open("live")
        // Only Rai is a live entry, and its group title puts it in both News and Sports. The movie
        // and series groups stay out of the live feed.
        assertEquals(listOf("News", "Sports"), m3uAct.feed().rows.map { it.title })
        m3uAct.switchTab(PhoneBrowseActivity.TabType.SERIES)
        // Dizi holds the only entry whose URL path is /series/, so it is the only series category.
        assertEquals(listOf("Dizi"), runBlocking { m3uAct.fetchCategories() }.map { it.categoryName })
    }
}
