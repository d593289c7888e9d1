/*
 * Exercises TvWebActivity's native side without running any page script. A fresh activity for each
 * test supplies its WebView and the object registered under the RadaAndroid name. Page requests go
 * straight to the WebView client's shouldInterceptRequest through load, which covers both the
 * bundled assets and the /proxy endpoint. Bridge calls are made directly, and their effects are
 * read from the player views or from the JSON state strings the bridge returns.
 */
package com.brivetor.player.ui.tv

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import java.net.Inet4Address
import java.net.NetworkInterface
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TV shell's native side, driven as index.html drives it (Robolectric's WebView runs no script). */
@RunWith(RobolectricTestRunner::class)
class TvWebActivityTest {

    /**
     * Property initialisers run again for each test, because JUnit makes a new instance per test
     * method, so no activity state carries over between tests.
     */
    private val activity = Robolectric.buildActivity(TvWebActivity::class.java).setup().get()
    /**
     * This is the layout's root FrameLayout, whose children hold the WebView and, at index 0, the
     * player container read below.
     */
    private val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
    private val webView = root.children.filterIsInstance<WebView>().first()
    /**
     * The cast fails at once if the object registered under this name is of another type.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("RadaAndroid") as TvWebActivity.AndroidBridge

    /** What the WebView does for each request of the page: ask the client first. */
    private fun load(url: String): WebResourceResponse? = shadowOf(webView).webViewClient
        .shouldInterceptRequest(webView, object : WebResourceRequest {
            // A minimal GET for the main frame with no headers; only getUrl carries test data.
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * Reads the body stream to its end, so each response can be read only once.
     */
    private fun WebResourceResponse.text() = data.readBytes().decodeToString()

    @Test
    fun servesThePageItLoadsAndRefusesPathsOutOfWeb() {
        val page = shadowOf(webView).lastLoadedUrl
        // The page URL carries a backend query parameter. The same URL served through load must
        // come back as HTML that mentions the bridge.
        assertTrue(page, page.startsWith("https://appassets.androidplatform.net/assets/web/index.html?backend="))
        val res = load(page)!!
        assertEquals(200, res.statusCode)
        assertEquals("text/html", res.mimeType)
        assertTrue(res.text().contains("window.RadaAndroid"))

        // A path that climbs out of web with ../ is refused with 403, while a missing file inside
        // web gets 404.
        assertEquals(403, load("https://appassets.androidplatform.net/assets/web/../../AndroidManifest.xml")!!.statusCode)
        assertEquals(404, load("https://appassets.androidplatform.net/assets/web/missing.js")!!.statusCode)
    }

    @Test
    fun avOpenAndPlayReachHybridPlayer() {
        val url = "http://panel.invalid/live/u/p/7.ts"
        bridge.avOpen(url)
        bridge.avPlay()
        // The PlayerView sits in root's first child. Its player must hold the opened URL and be
        // set to play.
        val player = (root.getChildAt(0) as ViewGroup).children.filterIsInstance<PlayerView>().first().player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        assertEquals("PLAYING", bridge.avGetState())
    }

    @Test
    fun mvStartAndSetChannelFillTheSlots() {
        // Four slots are made. Slot 1 is never set, so its url reads back as an empty string, and
        // only slot 2 is focused.
        bridge.mvStart(4)
        bridge.mvSetChannel(0, "http://panel.invalid/live/u/p/1.ts")
        bridge.mvSetChannel(2, "http://panel.invalid/live/u/p/3.m3u8")
        bridge.mvFocus(2)
        val slots = JSONArray(bridge.mvGetState())
        assertEquals(4, slots.length())
        assertEquals("http://panel.invalid/live/u/p/1.ts", slots.getJSONObject(0).getString("url"))
        assertEquals("", slots.getJSONObject(1).getString("url"))
        assertEquals("http://panel.invalid/live/u/p/3.m3u8", slots.getJSONObject(2).getString("url"))
        assertTrue(slots.getJSONObject(2).getBoolean("isFocused"))
    }

    @Test
    fun proxyReturnsTheServersBodyAndRefusesLoopback() {
        // The proxy refuses loopback hosts, so the server listens on an address of this machine found now.
        val address = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.first { it is Inet4Address && !it.isLinkLocalAddress }
        // use shuts the server down when the block ends, whether the assertions pass or fail.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setHeader("Content-Type", "audio/x-mpegurl; charset=utf-8")
                .setBody("#EXTM3U\n#EXTINF:-1,One\nhttp://panel.invalid/1.ts\n"))
            // Port 0 lets the system pick a free port.
            server.start(address, 0)
            val target = server.url("/get.php?type=m3u").toString()
            val res = load("https://appassets.androidplatform.net/proxy?url=" + Uri.encode(target))!!
            assertEquals(200, res.statusCode)
            // The charset parameter of the server's Content-Type is dropped from the mime type.
            assertEquals("audio/x-mpegurl", res.mimeType)
            assertTrue(res.text().contains("#EXTINF:-1,One"))
            // The upstream saw the same path and query that the test asked the proxy for.
            assertEquals("/get.php?type=m3u", server.takeRequest().path)
            // An https address that fails is not fetched again over plain http.
            server.enqueue(MockResponse().setBody("plain"))
            val https = target.replace("http:", "https:")
            // The server speaks plain HTTP, so the https request fails and the proxy answers 502
            // rather than retrying over http.
            assertEquals(502, load("https://appassets.androidplatform.net/proxy?url=" + Uri.encode(https))!!.statusCode)

            val local = target.replace(address.hostAddress!!, "127.0.0.1")
            assertEquals(400, load("https://appassets.androidplatform.net/proxy?url=" + Uri.encode(local))!!.statusCode)
        }
    }
}
