/*
 * Drives the phone search, movie detail and series detail screens through ScreenTest's helpers:
 * signIn, launch, waitUntil, started, dialog and the string lookup t. A tap's effect is read from
 * the intent that started returns for the activity, or from what UserLibrary, SeriesFollow and
 * PlaylistManager hold afterwards. The ids 201 and 301, the titles and the stream URLs are the
 * panel's content for the signed-in user. Screens load their data off the main thread, so each
 * check that depends on it waits through waitUntil first.
 */
package com.brivetor.player.ui.phone

import android.app.job.JobScheduler
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.R
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.data.SeriesFollow
import com.brivetor.player.data.UserLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentScreensTest : ScreenTest() {

    /** Taps the context menu's row labelled [label]. */
    private fun menuAction(label: String) =
        views(dialog()!!.window!!.decorView).first { (it as? TextView)?.text == label }.performClick()

    @Test
    fun searchFindsMoviesOpensThemAndItsContextMenuActs() {
        signIn()
        val a = launch<PhoneSearchActivity>(Intent(app, PhoneSearchActivity::class.java).putExtra("tab", "movies"))
        val input = a.findViewById<EditText>(R.id.searchInput)
        val results = a.findViewById<RecyclerView>(R.id.searchResults)
        input.setText("zzz")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A three-letter query with no match shows the no_results hint instead of a list.
        waitUntil("no results") { a.findViewById<TextView>(R.id.searchHint).text == t("no_results") }

        // Matching ignores case, so "LONG road" finds the single movie The Long Road.
        input.setText("LONG road")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("results") { results.adapter?.itemCount == 1 }
        results.cell(0).findViewById<View>(R.id.cardRoot).performClick()
        val open = started(a)!!
        assertEquals(PhoneMovieDetailActivity::class.java.name, open.target())
        assertEquals("201", open.getStringExtra("movie_id"))

        val lib = UserLibrary(app)
        // A long press and the more button open the same context menu.
        results.cell(0).findViewById<View>(R.id.cardRoot).performLongClick()
        menuAction(t("add_favorite"))
        assertTrue(lib.isFavorite("201"))
        results.cell(0).findViewById<View>(R.id.btnCardMore).performClick()
        menuAction(t("add_watch_later"))
        assertTrue(lib.isWatchLater("201"))
        results.cell(0).findViewById<View>(R.id.btnCardMore).performClick()
        menuAction(t("delete"))
        // delete clears both the favourite mark and the watch-later mark.
        assertFalse(lib.isFavorite("201") || lib.isWatchLater("201"))
        results.cell(0).findViewById<View>(R.id.btnCardMore).performClick()
        menuAction(t("open_with_external_player"))
        // The external-player intent may be wrapped in a chooser. Its EXTRA_INTENT is unwrapped
        // when present, so the check sees the movie URL.
        val external = started(a)!!.let { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it }
        assertEquals("$panel/movie/alice/alice123/201.mp4", external.dataString)

        // A query shortened while its search still fetches keeps the hint, not that search's results.
        input.setText("LONG road")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The query is cut to two letters while the "LONG road" fetch still runs. The sleep lets
        // that fetch finish, so its results would show if they were not dropped.
        input.setText("LO")
        Thread.sleep(1_500)
        waitUntil("hint") { results.adapter == null }
        // The {n} placeholder is filled with 3, the query length the hint asks for.
        assertEquals(t("search_min_chars_hint").replace("{n}", "3"), a.findViewById<TextView>(R.id.searchHint).text)
    }

    @Test
    fun movieDetailShowsTheServersInfoPlaysAndKeepsAFavourite() {
        signIn()
        val a = launch<PhoneMovieDetailActivity>(Intent(app, PhoneMovieDetailActivity::class.java)
            .putExtra("movie_id", "201").putExtra("movie_name", "The Long Road"))
        // The genre comes from the server's VOD info after the screen opens, so the test waits for
        // it before checking the rest.
        waitUntil("vod info") { a.findViewById<TextView>(R.id.movieGenre).text == "Action" }
        assertEquals(t("director_format").replace("{name}", "Ana Ruiz"), a.findViewById<TextView>(R.id.movieDirector).text)

        a.findViewById<View>(R.id.btnPlayMovie).performClick()
        val play = started(a)!!
        assertEquals(PhonePlayerActivity::class.java.name, play.target())
        // The stream URL is built from the panel, username, password and movie id 201, with .mp4
        // appended.
        assertEquals("$panel/movie/alice/alice123/201.mp4", play.getStringExtra("stream_url"))
        assertEquals("MOVIE", play.getStringExtra("channel_type"))

        a.findViewById<View>(R.id.btnFavoriteMovie).performClick()
        assertTrue(UserLibrary(app).isFavorite("201"))
        assertEquals(t("remove_favorite"), a.findViewById<TextView>(R.id.btnFavoriteMovie).text)
    }

    @Test
    fun seriesDetailListsSeasonsPlaysEpisodesAndFollows() {
        signIn()
        val a = launch<PhoneSeriesDetailActivity>(Intent(app, PhoneSeriesDetailActivity::class.java)
            .putExtra("series_id", "301").putExtra("series_name", "Harbour Lights"))
        val seasons = a.findViewById<ViewGroup>(R.id.seasonContainer)
        val episodes = a.findViewById<ViewGroup>(R.id.episodeContainer)
        // Season 301 loads with two season buttons, and the first season's two episodes are
        // listed.
        waitUntil("seasons") { seasons.childCount == 2 }
        assertEquals(2, episodes.childCount)
        seasons.getChildAt(1).performClick()
        // Tapping the second season replaces the list with its single episode.
        assertEquals(1, episodes.childCount)

        a.findViewById<View>(R.id.btnFollow).performClick()
        assertTrue(SeriesFollow.isFollowing(app, "301"))
        // Following the series also schedules a background job.
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.isNotEmpty())

        episodes.getChildAt(0).findViewById<View>(R.id.epRoot).performClick()
        val play = started(a)!!
        assertEquals("SERIES", play.getStringExtra("channel_type"))
        // Episode id 30201 builds the URL, and the current playlist holds only this episode, named
        // as episode title, then " - ", then series name.
        assertEquals("$panel/series/alice/alice123/30201.mp4", play.getStringExtra("stream_url"))
        assertEquals(listOf("Return - Harbour Lights"), PlaylistManager.currentPlaylist.map { it.name })

        a.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(UserLibrary(app).isFavorite("301"))
        a.findViewById<View>(R.id.btnFollow).performClick()
        assertFalse(SeriesFollow.isFollowing(app, "301"))
    }
}
