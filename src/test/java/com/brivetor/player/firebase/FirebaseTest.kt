/*
 * Checks that Firebase starts with the app and that FirebaseKit's tracing and message sanitising
 * behave. It also checks that RemoteConfigManager refreshes from the URL given in the
 * rada.config.url system property, served here by a MockWebServer. The dispatcher returns whatever
 * answer holds at the moment of the request. A test therefore swaps the reply and then calls
 * refresh, which blocks until the refresh callback has fired. After each test the property and the
 * server are cleared, so no later test reaches this server.
 */
package com.brivetor.player.firebase

import android.app.Activity
import android.os.Looper
import com.brivetor.player.R
import com.brivetor.player.utils.UpdateChecker
import com.google.firebase.FirebaseApp
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {

    private val server = MockWebServer()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * This is volatile because the server answers on its own thread while the test thread replaces
     * the reply.
     */
    @Volatile private var answer = MockResponse()

    @After fun stop() {
        System.clearProperty("rada.config.url")
        server.shutdown()
    }

    private fun refresh() {
        val done = CountDownLatch(1)
        RemoteConfigManager.refreshAsync(ctx) { done.countDown() }
        // Firebase finishes some of its tasks on the main thread, which this test thread is.
        val end = System.currentTimeMillis() + 30_000
        // The loop pumps the main looper between short waits. Waiting on the latch alone would
        // never see tasks that Firebase posts to the main thread run.
        while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        // The test fails here if 30 seconds pass without the callback.
        assertEquals(0L, done.count)
    }

    @Test
    fun firebaseStartsWithTheAppAndReportsWithoutUrls() {
        assertEquals(1, FirebaseApp.getApps(ctx).size)
        assertNotNull(FirebaseKit.startTrace("probe"))
        assertEquals(7, FirebaseKit.trace("sum", { n: Int -> n.toLong() }) { 7 })
        // The URL, including its path and query, becomes <url>, and the newline becomes a space.
        assertEquals("GET <url> failed: 404", FirebaseKit.sanitize("GET https://h/live/u/p/1.ts?x=1\nfailed: 404"))
        // Output is cut to 240 characters.
        assertEquals(240, FirebaseKit.sanitize("x".repeat(500)).length)
    }

    @Test
    fun remoteConfigTakesServerValuesClampedKeepsThemOnFailureAndPromptsAnUpdate() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer
        }
        System.setProperty("rada.config.url", server.url("/app-config").toString())
        answer = MockResponse().setBody("""{"updatedAt":5,"phoneInterstitialGapSec":10,"tvAdsEnabled":true,
            "tvAdmobBannerEnabled":true,"latestApkVersionCode":99,"latestApkUrl":" http://dl.example/app.apk "}""")
        refresh()
        // The server's 10-second gap is raised to a floor: 10 s gives 30_000 ms, not 10_000.
        assertEquals(30_000L, RemoteConfigManager.phoneInterstitialGapMs(ctx))
        assertTrue(RemoteConfigManager.tvAdmobBannerEnabled(ctx))
        // The activity gets the app theme before setup, because the update dialog is built on it.
        // With a latestApkVersionCode of 99, checkForUpdates is expected to show that dialog.
        val screen = Robolectric.buildActivity(Activity::class.java).also { it.get().setTheme(R.style.Theme_IPTVPlayer) }.setup().get()
        UpdateChecker.checkForUpdates(screen)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A failing server keeps the last values; keys a server leaves out take their defaults.
        answer = MockResponse().setResponseCode(500)
        // A 500 reply leaves the banner flag from the earlier reply in force.
        refresh()
        assertTrue(RemoteConfigManager.tvAdmobBannerEnabled(ctx))
        answer = MockResponse().setBody("{}")
        refresh()
        // An empty object resets both keys: the gap returns to 240_000 ms and the banner flag to
        // false.
        assertEquals(240_000L, RemoteConfigManager.phoneInterstitialGapMs(ctx))
        assertFalse(RemoteConfigManager.tvAdmobBannerEnabled(ctx))
    }
}
