/*
 * Tests HybridPlayer, which plays through either an exo or a vlc engine, chosen by a preference
 * stored under PREF_KEY_ENGINE. A test writes that preference or sets enginePref, calls open and
 * then prepareAsync or seekTo, and polls with waitFor until a callback or getState shows the
 * outcome. The 404 answers from the MockWebServer make exo fail, which shows both the automatic
 * switch to vlc and the error path when exo is forced. Every player must be closed at the end of
 * its test.
 */
package com.brivetor.player.player

import android.os.Looper
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import java.time.Duration
import com.brivetor.player.R
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HybridPlayerTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private val ctx get() = ContextThemeWrapper(app, R.style.Theme_IPTVPlayer)
    /**
     * The same preferences object is handed to each player, so a value written to it before
     * player() sets that player's starting engine.
     */
    private val prefs get() = app.getSharedPreferences("player_test", 0)

    @After fun stop() = server.shutdown()

    private fun player() = HybridPlayer(ctx, FrameLayout(ctx), prefs)

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // ExoPlayer's playback thread waits on the (paused) Android clock, so time moves on too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Asserting after the loop turns a 20-second timeout into a test failure.
        assertTrue(done())
    }

    @Test
    fun enginePreferenceChoosesTheEngine() {
        val p = player()
        assertEquals("exo", p.engineName)
        p.enginePref = "VLC"
        // The value is stored in lower case, "VLC" becoming "vlc", and the engine switches at
        // once.
        assertEquals("vlc" to "vlc", prefs.getString(HybridPlayer.PREF_KEY_ENGINE, null) to p.engineName)
        p.enginePref = "anything"
        // An unknown value is stored as "auto", which starts on exo.
        assertEquals("auto" to "exo", p.enginePref to p.engineName)
        p.close()
    }

    @Test
    fun autoFallsBackToVlcWhenExoFailsAndForcedExoReportsTheError() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
        }
        val url = server.url("/live/u/p/1.ts").toString()
        val switched = mutableListOf<String>()
        val auto = player()
        auto.setEventListener(object : PlayerEventListener {
            override fun onSubtitleChange(durationMs: Long, text: String) {}
            override fun onCurrentPlayTime(timeMs: Long) {}
            override fun onBufferingStart() {}
            override fun onBufferingComplete() {}
            override fun onStreamCompleted() {}
            override fun onError(reason: String) {}
            override fun onEngineSwitched(engine: String) { switched += engine }
        })
        var prepared = false
        var error: String? = null
        auto.open(url)
        auto.prepareAsync({ prepared = true }, { error = it })
        waitFor { prepared }
        // In auto mode the 404 makes exo fail once. The player reports a single switch to vlc and
        // prepares there, and no error reaches the error callback.
        assertEquals(listOf("vlc") to null, switched to error)
        assertEquals("vlc", auto.engineName)
        auto.close()

        prefs.edit().putString(HybridPlayer.PREF_KEY_ENGINE, "exo").commit()
        val exo = player()
        exo.open(url)
        exo.prepareAsync({ prepared = false }, { error = it })
        // With exo forced, the same 404 ends in the error callback, and the engine stays exo.
        waitFor { error != null }
        assertEquals("exo", exo.engineName)
        exo.close()
    }

    @Test
    fun anEngineSwitchKeepsAPausedStreamsPlace() {
        prefs.edit().putString(HybridPlayer.PREF_KEY_ENGINE, "exo").commit()
        val p = player()
        p.open("http://panel.invalid/movie/u/p/1.mp4")
        // The seek and pause happen before any prepare, so the 5-second position exists only in
        // the player's own state when the engine changes.
        p.seekTo(5_000, {}, {})
        p.pause()
        p.enginePref = "vlc"
        waitFor { p.getState() == "PLAYING" }
        // The vlc engine starts from the kept position, so the reported time lies between 5 and 6
        // seconds.
        assertTrue(p.getCurrentTime() in 5_000..6_000)
        p.close()
    }

    @Test
    fun vlcSelectsTracksByTheirReportedIndexAndDropsAnEarlierStreamsEvents() {
        prefs.edit().putString(HybridPlayer.PREF_KEY_ENGINE, "vlc").commit()
        val p = player()
        p.open("http://panel.invalid/live/u/p/1.ts")
        p.prepareAsync({}, {})
        waitFor { p.getState() == "PLAYING" }
        // Index -1 turns audio off, which leaves the current stream list empty.
        p.setSelectTrack("AUDIO", -1)
        assertEquals("[]", p.getCurrentStreamInfoJson())
        // A track is chosen by the index the engine reports. The first listed audio track reports
        // index 1, not its list position 0.
        p.setSelectTrack("AUDIO", JSONArray(p.getTotalTrackInfoJson()).getJSONObject(0).getInt("index"))
        assertEquals(1, JSONArray(p.getCurrentStreamInfoJson()).getJSONObject(0).getInt("index"))

        // A seek of the first stream, still queued when the next one opens, does not reach it.
        p.seekTo(60_000, {}, {})
        // The stream is reopened while the 60-second seek is still pending.
        p.open("http://panel.invalid/live/u/p/2.ts")
        var preparedAt = -1L
        p.prepareAsync({ preparedAt = p.getCurrentTime() }, {})
        waitFor { preparedAt >= 0 }
        // A prepare position below 60 s shows that the earlier seek was dropped.
        assertTrue(preparedAt < 60_000)
        p.close()
    }
}
