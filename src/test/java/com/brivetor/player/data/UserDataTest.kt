package com.brivetor.player.data

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Playlists, the per-playlist library and the parental PIN, as stored on the device. */
@RunWith(RobolectricTestRunner::class)
class UserDataTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    // Stored state outlives a test (SecurePrefs and ParentalControl keep it in memory).
    @Before fun clear() = PlaylistManager.clear(ctx)

    @After fun reset() {
        PlaylistManager.clear(ctx)
        ParentalControl.setAdultHidden(ctx, false)
        ParentalControl.setPin(ctx, "0000")
        ParentalControl.setUnlocked(false)
    }

    @Test
    fun playlistsAreStoredOnceAndSwitched() {
        // An M3U link of an Xtream panel is kept as that panel's Xtream login.
        PlaylistManager.saveMobileCredentials(ctx, "m3u", "http://tv.example/get.php?username=u&password=p", "", "")
        assertEquals(PlaylistData("xtream", "http://tv.example", "u", "p"), PlaylistManager.activePlaylist(ctx))
        assertEquals("http://tv.example", PlaylistManager.getXtreamClient(ctx)!!.baseUrl)
        // The same server and user with a new password replaces the entry.
        PlaylistManager.addPlaylist(ctx, PlaylistData("xtream", "HTTP://TV.example/", "U", "new"))
        assertEquals(listOf("new"), PlaylistManager.savedPlaylists(ctx).map { it.password })

        PlaylistManager.use(ctx, PlaylistData("m3u", "http://lists.example/a.m3u", "", ""))
        assertTrue(PlaylistManager.isM3uPlaylist(ctx))
        assertNull(PlaylistManager.getXtreamClient(ctx))
        assertEquals(2, PlaylistManager.savedPlaylists(ctx).size)
        PlaylistManager.removePlaylist(ctx, PlaylistData("m3u", "http://tv.example/get.php?username=u&password=x", "", ""))
        assertEquals(listOf("m3u"), PlaylistManager.savedPlaylists(ctx).map { it.type })
    }

    @Test
    fun libraryKeepsFavouritesHistoryProgressAndWatchLaterPerPlaylist() {
        PlaylistManager.saveMobileCredentials(ctx, "xtream", "http://a.example", "u", "p")
        val lib = UserLibrary(ctx)
        val movie = LibraryItem("m1", "Movie", url = "http://a.example/movie/u/p/m1.mp4", streamType = "movie")
        val episode = LibraryItem("e1", "Episode", url = "http://a.example/series/u/p/e1.mkv")

        assertTrue(lib.toggleFavorite(movie))
        assertTrue(lib.toggleWatchLater(episode))
        assertEquals(listOf("series"), lib.getWatchLater().map { it.streamType })
        assertEquals(listOf(episode.id), lib.getWatchLater("series").map { it.id })
        // Another playlist has its own library.
        PlaylistManager.saveMobileCredentials(ctx, "xtream", "http://b.example", "u", "p")
        assertFalse(UserLibrary(ctx).isFavorite("m1"))
        assertFalse(lib.toggleFavorite(movie))
        assertFalse(lib.isFavorite("m1"))

        lib.addToHistory(movie); lib.addToHistory(episode); lib.addToHistory(movie)
        assertEquals(listOf("m1", "e1"), lib.getHistory().map { it.id })
        lib.saveProgress("m1", 5, 1000)
        assertNull(lib.getProgress("m1"))
        lib.saveProgress("m1", 300, 1000)
        lib.saveProgress("e1", 1000, 3000)
        assertEquals(listOf("m1", "e1"), lib.getContinueWatching().map { it.id })
        // A short item is not taken as watched a few seconds in.
        lib.saveProgress("m1", 30, 300)
        assertEquals(listOf("m1", "e1"), lib.getContinueWatching().map { it.id })
        // Near the end an item counts as watched and leaves "continue watching".
        lib.saveProgress("e1", 2990, 3000)
        assertTrue(lib.isWatched("e1"))
        assertEquals(listOf("m1"), lib.getContinueWatching().map { it.id })
        lib.removeFromHistory("m1")
        assertEquals(emptyList<LibraryItem>(), lib.getContinueWatching())
    }

    @Test
    fun pinLocksOutAfterFiveWrongTries() {
        assertFalse(ParentalControl.setPin(ctx, "12a4"))
        assertTrue(ParentalControl.setPin(ctx, "1234"))
        repeat(4) { assertFalse(ParentalControl.verifyPin(ctx, "0000")) }
        assertEquals(0L, ParentalControl.lockoutRemainingMs(ctx))
        assertFalse(ParentalControl.verifyPin(ctx, "0000"))
        assertTrue(ParentalControl.lockoutRemainingMs(ctx) in 1..60_000L)
        // While locked even the right PIN is refused; a new PIN lifts the lock.
        assertFalse(ParentalControl.verifyPin(ctx, "1234"))
        ParentalControl.setPin(ctx, "4321")
        assertTrue(ParentalControl.verifyPin(ctx, "4321"))

        ParentalControl.setAdultHidden(ctx, true)
        assertTrue(ParentalControl.isAdultCategory("FILMS [18+]"))
        assertTrue(ParentalControl.isAdultCategory("XXX Movies"))
        assertFalse(ParentalControl.shouldShowAdult(ctx))
        ParentalControl.setUnlocked(true)
        assertTrue(ParentalControl.shouldShowAdult(ctx))
    }
}
