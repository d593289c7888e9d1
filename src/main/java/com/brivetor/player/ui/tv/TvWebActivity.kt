/*
 * Hosts a web dashboard bundled under assets/web in a full-screen WebView, layered over native
 * video views, and connects that page to native playback, HTTP, ads and device identity. onCreate
 * stacks the layers, configures the WebView and loads index.html with a backend query. Requests to
 * the asset host are served from assets or, on the /proxy path, fetched through OkHttp. The page
 * drives native code through the RadaAndroid interface, and native events return through
 * evaluateJs, either as window events or as calls to window.__rada* hooks. Key presses are mapped
 * to Tizen codes first, and httpResults carries response bodies from httpAsync to httpTake.
 */
package com.brivetor.player.ui.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brivetor.player.firebase.RemoteConfigManager
import com.brivetor.player.monetize.Ads
import com.brivetor.player.player.FrameRateMatcher
import com.brivetor.player.player.HybridPlayer
import com.brivetor.player.player.MultiviewManager
import com.brivetor.player.player.PlayerEventListener
import com.brivetor.player.push.RadaMessagingService
import com.brivetor.player.utils.DeviceInfoUtil
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * TvWebActivity — all UI is rendered by the web dashboard in assets/web/ (index.html),
 * served under https://appassets.androidplatform.net/assets/web/.
 *
 * Native only:
 *   - Video playback  (HybridPlayer)
 *   - Multiview video (MultiviewManager)
 *   - HTTP proxy      (/proxy?url= and httpAsync)
 *   - AV bridge       (@JavascriptInterface bridge to HybridPlayer)
 */
class TvWebActivity : AppCompatActivity() {

    /**
     * ASSET_BASE_URL is both the page's load root and the prefix that shouldInterceptRequest
     * matches for asset serving. PROXY_PATH is compared against the whole request path, so the
     * query string is not part of that match.
     */
    companion object {
        private const val TAG = "TvWebActivity"
        // Root URL that serves all files from assets/web/
        private const val ASSET_BASE_URL = "https://appassets.androidplatform.net/assets/web/"
        // virtual Fetch handler: /proxy?url=
        private const val PROXY_PATH = "/proxy"
    }

    /**
     * Every lateinit view and player is assigned in onCreate before the page loads. Any bridge or
     * lifecycle call that reached them before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    internal lateinit var rootLayout: FrameLayout
    internal lateinit var webView: WebView
    private lateinit var playerContainer: FrameLayout
    private lateinit var multiviewContainer: FrameLayout
    private lateinit var tvAdBannerContainer: FrameLayout
    private lateinit var hybridPlayer: HybridPlayer
    private lateinit var multiviewManager: MultiviewManager

    /**
     * setTvAdFree writes this flag on the JavaScript bridge thread, and updateTvBannerVisibility
     * reads it on the UI thread, so the write has to be visible across threads.
     */
    @Volatile private var tvAdFree: Boolean = false
    /**
     * This becomes true the first time the banner should show. Ads.tvBanner is therefore requested
     * at most once per activity instance, and later shows only toggle visibility.
     */
    private var tvBannerLoaded: Boolean = false
    /**
     * This holds the last screen name reported by onTvScreenChanged. Because it starts as "other",
     * the banner stays hidden until the page reports "dashboard" or "browse".
     */
    private var currentTvScreen: String = "other"

    // Set once the device token from web storage has been synced
    private var tvFcmSynced: Boolean = false

    /**
     * This turns the two broadcast actions into window events and leaves the page to decide what
     * to fetch. A null intent or any other action is ignored. It is registered as not exported in
     * onCreate and unregistered in onDestroy.
     */
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.radatv.ACTION_TV_COMMAND" ->
                    evaluateJs("window.dispatchEvent(new Event('radatv:poll-cmd'))")
                "com.radatv.ACTION_SYNC_PLAYLISTS" ->
                    evaluateJs("window.dispatchEvent(new Event('radatv:sync-playlists'))")
            }
        }
    }

    // ── Native HTTP client ────────────────────────────────────────────────────
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }
    /**
     * Bodies are keyed by the page-chosen request id. They are written on OkHttp executor threads
     * in httpAsync and removed on the bridge thread in httpTake, hence the concurrent map. Reusing
     * an id before it is taken overwrites the earlier body, and bodies never taken stay until
     * onDestroy clears the map.
     */
    private val httpResults = ConcurrentHashMap<Int, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The immersive flags are applied before content is set, and again in onResume and on
        // focus gain, because the system can bring the bars back.
        hideSystemUI()

        // ── Outer FrameLayout: video surfaces BEHIND, WebView TRANSPARENT on top ──
        rootLayout = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // ── Video container 1: single-stream player ───────────────────────────
        playerContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }
        // Children of a FrameLayout are drawn in the order they are added. The order here gives
        // player and multiview at the bottom, the WebView above them and the banner container on
        // top.
        rootLayout.addView(playerContainer)

        // ── Video container 2: multiview ──────────────────────────────────────
        multiviewContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }
        rootLayout.addView(multiviewContainer)

        // The multiview manager is created before the page loads, so the first mv* bridge call
        // already has a manager to work with.
        multiviewManager = MultiviewManager(this, multiviewContainer)

        val prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)
        // The "iptv_prefs" file passed here is the same one isAfrEnabled and setAfr read and write
        // for the frame-rate setting.
        hybridPlayer = HybridPlayer(this, playerContainer, prefs)
        // This call must come after hybridPlayer is constructed, because it registers the listener
        // on that instance.
        setupPlayerListener()

        // ── WebView: TRANSPARENT so video shows through ───────────────────────
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Where the page paints nothing, the video containers underneath show through the
            // WebView.
            setBackgroundColor(Color.TRANSPARENT)
        }
        // Configuration runs before the WebView is added and long before loadUrl. The interceptor,
        // bridge and back callback are therefore in place before the first request.
        configureWebView()
        rootLayout.addView(webView)

        // ── AdMob banner on top of WebView ────────────────────────────────────
        val bannerTop = RemoteConfigManager.tvAdmobBannerTop(this)
        // The gravity comes from remote config at creation. updateTvBannerVisibility re-reads it
        // on every call, so a later config refresh can move the banner between top and bottom.
        tvAdBannerContainer = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                if (bannerTop) Gravity.TOP else Gravity.BOTTOM
            )
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = false
            // Blocking focus on the container and its descendants keeps D-pad focus inside the
            // WebView, so key events are not captured by the banner.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            visibility = View.GONE
        }
        rootLayout.addView(tvAdBannerContainer)

        setContentView(rootLayout)

        Ads.initTv(this)
        // The push token is synced with the application context so the call does not hold on to
        // this activity.
        RadaMessagingService.syncToken(applicationContext)

        // Registration failure is swallowed here. The unregister call in onDestroy tolerates a
        // receiver that was never registered.
        runCatching {
            ContextCompat.registerReceiver(this, pushReceiver, IntentFilter().apply {
                addAction("com.radatv.ACTION_TV_COMMAND")
                addAction("com.radatv.ACTION_SYNC_PLAYLISTS")
            }, ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        // The refresh callback may arrive off the UI thread, and updateTvBannerVisibility changes
        // layout params and visibility, so it is posted with runOnUiThread.
        RemoteConfigManager.refreshAsync(this) { runOnUiThread { updateTvBannerVisibility() } }

        // The page calls the backend itself, at the same run-time setting as ApiService's base URL.
        val backend = System.getProperty("rada.backend.url", "https://backend.example")
        webView.loadUrl(ASSET_BASE_URL + "index.html?backend=" + Uri.encode(backend))
    }

    // ─────────────────────────────────────────────────────────────────────────
    internal fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled  = true
            domStorageEnabled  = true
            databaseEnabled    = true
            // With this off, the page can start playback of media elements without a preceding
            // user gesture.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            // File and content access are disabled. The bundled page is served over the https
            // asset origin by the request interceptor instead.
            allowFileAccess    = false
            allowContentAccess = false
            cacheMode  = android.webkit.WebSettings.LOAD_DEFAULT
            // ALLOW mixed content
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Tizen TV browser user agent
            userAgentString = "Mozilla/5.0 (SMART-TV; Linux; Tizen 7.0) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/5.0 " +
                "Chrome/96.0.4664.45 TV Safari/537.36 RadaTV-Android"
        }
        // WebView calls methods of this object on a background thread, not the UI thread. That is
        // why the bridge posts view and player work through runOnUiThread.
        webView.addJavascriptInterface(AndroidBridge(), "RadaAndroid")
        webView.webChromeClient = object : WebChromeClient() {}
        // Back button is forwarded to the web app as a Tizen Return key
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back is sent as a Return keydown followed by a keyup with code 10009, but only
                // if the page has defined __radaDispatchKey. Because this callback is always
                // enabled, back never finishes the activity on its own; leaving happens through
                // the bridge's exit().
                evaluateJs("window.__radaDispatchKey && (window.__radaDispatchKey(10009, 'keydown', 'Return'), window.__radaDispatchKey(10009, 'keyup', 'Return'))")
            }
        })

        // Serves the bundled web app and the /proxy endpoint
        webView.webViewClient = object : WebViewClient() {
            // This runs on a WebView background thread, so the blocking OkHttp call in
            // handleProxyRequest does not run on the UI thread. Returning null lets the WebView
            // load the request normally, which is what happens for any host other than the asset
            // host.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val req = request ?: return null
                val uri = req.url
                if (uri.host != "appassets.androidplatform.net") return null
                val path = uri.path ?: return null
                return when {
                    path == PROXY_PATH -> handleProxyRequest(req)
                    // For example, …/assets/web/js/app.js is served as "js/app.js". Other paths on
                    // the asset host fall through to null.
                    uri.toString().startsWith(ASSET_BASE_URL) -> handleAssetRequest(path.removePrefix("/assets/web/"))
                    else -> null
                }
            }
        }
    }

    /**
     * evaluateJavascript must be called on the UI thread, so this can be called from the receiver,
     * bridge and OkHttp threads. The script's result is discarded.
     */
    internal fun evaluateJs(js: String) {
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /**
     * Paths are resolved under the assets folder "web/" and typed by extension; a missing asset
     * gives a 404 with a warning in the log. For example, "css/main.css" opens web/css/main.css
     * and returns text/css with utf-8 encoding and a 200 status.
     */
    internal fun handleAssetRequest(requestPath: String): WebResourceResponse {
        val path = requestPath.trimStart('/')
        // Any path containing "..", even inside a file name such as "a..b.js", is refused with 403
        // before the assets are touched.
        if (path.contains("..") || path.startsWith("/")) {
            return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(),
                "Forbidden".toByteArray().inputStream())
        }
        val assetPath = "web/$path"
        return try {
            val stream = assets.open(assetPath)
            val mime   = getMimeType(path)
            // Only text, JavaScript and JSON types get an encoding. Images and fonts are passed
            // with a null encoding so their bytes are not treated as text.
            val enc    = if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) "utf-8" else null
            // The no-cache header makes the WebView revalidate rather than reuse a stored copy,
            // and the wildcard origin lets pages on other origins read these files.
            WebResourceResponse(mime, enc, 200, "OK", mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-cache"), stream)
        } catch (e: Exception) {
            Log.w(TAG, "Asset not found: $assetPath", e)
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(),
                "Not Found".toByteArray().inputStream())
        }
    }

    /**
     * Only the text after the last dot is used, lowercased, so "APP.JS" maps to
     * application/javascript. A name without a dot yields "" and falls to
     * application/octet-stream.
     */
    private fun getMimeType(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> "text/html"
        "js"          -> "application/javascript"
        "css"         -> "text/css"
        "json"        -> "application/json"
        "png"         -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "svg"         -> "image/svg+xml"
        "woff"        -> "font/woff"
        "woff2"       -> "font/woff2"
        "ttf"         -> "font/ttf"
        "ico"         -> "image/x-icon"
        else          -> "application/octet-stream"
    }

    private fun isBlockedUrl(rawUrl: String): Boolean {
        return runCatching {
            val uri = Uri.parse(rawUrl)
            // A URL without a scheme, such as "example.com/x", is blocked.
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return@runCatching true
            if (scheme != "http" && scheme != "https") return@runCatching true

            // Square brackets are trimmed so an IPv6 literal compares the same with or without
            // them.
            val host = (uri.host ?: "").lowercase(Locale.ROOT).trim('[', ']')
            host.isEmpty() ||
                host == "localhost" ||
                host == "0.0.0.0" ||
                host == "::1" ||
                host == "0:0:0:0:0:0:0:1" ||
                host.startsWith("127.") ||
                host.startsWith("169.254.")
        }.getOrDefault(true)
    }

    /**
     * The target comes from the "url" query parameter, already decoded. The method forwards the
     * page's headers, fetches synchronously, checks where redirects ended and streams the body
     * back with the upstream status and content type. Any exception during the fetch produces a
     * 502.
     */
    internal fun handleProxyRequest(request: WebResourceRequest): WebResourceResponse {
        val target = request.url.getQueryParameter("url")
        if (target.isNullOrBlank() || isBlockedUrl(target)) {
            return WebResourceResponse("text/plain", "utf-8", 400, "Bad Request", emptyMap(),
                "Invalid or blocked url parameter".toByteArray().inputStream())
        }

        // The loop tries each candidate in turn. A failure records the exception and moves on, and
        // only when all have failed is the last error logged with a 502.
        val candidates = listOf(target)
        var lastError: Exception? = null

        for (candidate in candidates) {
            try {
                val reqBuilder = Request.Builder().url(candidate)

                request.requestHeaders.forEach { (key, value) ->
                    if (!key.equals("Host", true) && !key.equals("Origin", true)) {
                        reqBuilder.addHeader(key, value)
                    }
                }
                if (!request.requestHeaders.containsKey("User-Agent")) {
                    reqBuilder.addHeader("User-Agent", "IPTVSmartersPlayer")
                }

                val response = okHttpClient.newCall(reqBuilder.build()).execute()
                val finalUrl = response.request.url.toString()
                // OkHttp may have followed redirects, so the final address is checked again. A
                // redirect that lands on a blocked host closes the response and returns 403.
                if (isBlockedUrl(finalUrl)) {
                    response.close()
                    return WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        403,
                        "Forbidden",
                        emptyMap(),
                        "Blocked redirect target".toByteArray().inputStream(),
                    )
                }
                val status = response.code
                // WebResourceResponse rejects an empty reason phrase, so a blank upstream message
                // is replaced with "OK".
                val reason = response.message.ifBlank { "OK" }
                val contentTypeHeader = response.header("Content-Type") ?: "application/octet-stream"
                // For example, "text/html; charset=ISO-8859-1" gives mime "text/html" and encoding
                // "ISO-8859-1". A missing header gives "application/octet-stream" with a null
                // encoding.
                val mimeType = contentTypeHeader.substringBefore(";").trim()
                val encoding = if (contentTypeHeader.contains("charset=", true)) {
                    contentTypeHeader.substringAfter("charset=", "").substringBefore(";").trim()
                } else {
                    null
                }

                // These CORS headers let page scripts read both the body and the response headers
                // of a fetch to /proxy.
                val headers = linkedMapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Access-Control-Expose-Headers" to "*",
                )
                // X-Final-Url tells the page the address after redirects, for example so it can
                // resolve relative links against it.
                headers["X-Final-Url"] = finalUrl
                // The range headers are copied so ranged media requests through the proxy keep
                // working.
                response.header("Content-Range")?.let { headers["Content-Range"] = it }
                response.header("Content-Length")?.let { headers["Content-Length"] = it }
                response.header("Accept-Ranges")?.let { headers["Accept-Ranges"] = it }

                // The response is not closed here because the WebView reads the body stream after
                // this returns. A missing body becomes an empty stream.
                val body = response.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
                return WebResourceResponse(mimeType, encoding, status, reason, headers, body)
            } catch (ex: Exception) {
                lastError = ex
                Log.w(TAG, "Proxy request failed on $candidate", ex)
            }
        }

        Log.w(TAG, "Proxy request exhausted all candidates for: $target", lastError)
        return WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", emptyMap(),
            "Proxy error".toByteArray().inputStream())
    }

    /**
     * A result with status 0 and ok false means the request was blocked or failed; in that case
     * error holds the reason. On success error is empty.
     */
    data class HttpResult(
        val status: Int,
        val ok: Boolean,
        val body: String,
        val finalUrl: String,
        val error: String,
    )

    /** Performs an HTTP request for the web app. */
    private fun http(method: String, url: String, body: String?, headersJson: String?): HttpResult {
        /**
         * The URL is checked before any network access. When blocked, finalUrl simply echoes the
         * input.
         */
        if (isBlockedUrl(url)) {
            return HttpResult(0, false, "", url, "Blocked URL")
        }

        val candidates = listOf(url)
        var lastError: Exception? = null

        for (candidate in candidates) {
            var hasRangeHeader = false
            try {
                // header() replaces any existing value, so a User-Agent supplied in headersJson
                // overrides this default.
                val reqBuilder = Request.Builder().url(candidate).header("User-Agent", "IPTVSmartersPlayer")
                // Only "POST" attaches a body, sent as JSON with a null body becoming "". Any
                // other method string is sent as a GET.
                if (method == "POST") {
                    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                    reqBuilder.post((body ?: "").toRequestBody(mediaType))
                }
                // Blank input and "{}" skip parsing. Malformed JSON throws and is caught below,
                // where its message becomes the error. optString turns non-string values into
                // text.
                if (!headersJson.isNullOrBlank() && headersJson != "{}") {
                    val headers = JSONObject(headersJson)
                    val keys = headers.keys()
                    while (keys.hasNext()) {
                        val k = keys.next(); val v = headers.optString(k)
                        reqBuilder.header(k, v)
                        if (k.equals("Range", ignoreCase = true)) hasRangeHeader = true
                    }
                }

                // use closes the response on every path. A blocked redirect target throws inside
                // it, and the catch below turns that into an error result.
                return okHttpClient.newCall(reqBuilder.build()).execute().use { resp ->
                    val finalUrl = resp.request.url.toString()
                    if (isBlockedUrl(finalUrl)) {
                        throw IllegalArgumentException("Blocked redirect URL")
                    }
                    // With a Range header, at most 65,536 bytes are read through peekBody. For
                    // example, a ranged request into a 10 MB segment returns only the first 64 KiB
                    // as text, while a request without Range reads the whole body.
                    val responseBody = if (hasRangeHeader) resp.peekBody(65_536).string() else resp.body?.string() ?: ""
                    HttpResult(
                        status = resp.code,
                        ok = resp.isSuccessful,
                        body = responseBody,
                        finalUrl = finalUrl,
                        error = ""
                    )
                }
            } catch (ex: Exception) {
                lastError = ex
                Log.w(TAG, "http $method failed on $candidate", ex)
            }
        }

        /**
         * After a failure the message of the last exception is returned, or "Network error" when
         * that message is null.
         */
        return HttpResult(0, false, "", url, lastError?.message ?: "Network error")
    }

    /**
     * Unmapped keys return null, which dispatchKeyEvent then passes to normal handling. The colour
     * keys share their codes with F1 to F4, and page up and down share theirs with the channel
     * keys.
     */
    private fun mapAndroidKeyToTizen(code: Int): Int? = when (code) {
        KeyEvent.KEYCODE_DPAD_LEFT    -> 37
        KeyEvent.KEYCODE_DPAD_UP      -> 38
        KeyEvent.KEYCODE_DPAD_RIGHT   -> 39
        KeyEvent.KEYCODE_DPAD_DOWN    -> 40
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> 13
        KeyEvent.KEYCODE_ESCAPE       -> 27
        KeyEvent.KEYCODE_MENU         -> 82
        KeyEvent.KEYCODE_MEDIA_PLAY   -> 415
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> 10252
        KeyEvent.KEYCODE_MEDIA_PAUSE  -> 19
        KeyEvent.KEYCODE_MEDIA_STOP   -> 413
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> 417
        KeyEvent.KEYCODE_MEDIA_REWIND -> 412
        KeyEvent.KEYCODE_PAGE_UP,
        KeyEvent.KEYCODE_CHANNEL_UP   -> 427
        KeyEvent.KEYCODE_PAGE_DOWN,
        KeyEvent.KEYCODE_CHANNEL_DOWN -> 428
        // Map Android color keys to Tizen codes
        KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_F1    -> 403
        KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_F2  -> 404
        KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_F3 -> 405
        KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_F4   -> 406
        // Map digits 0-9 to Tizen/Web codes 48-57
        KeyEvent.KEYCODE_0 -> 48
        KeyEvent.KEYCODE_1 -> 49
        KeyEvent.KEYCODE_2 -> 50
        KeyEvent.KEYCODE_3 -> 51
        KeyEvent.KEYCODE_4 -> 52
        KeyEvent.KEYCODE_5 -> 53
        KeyEvent.KEYCODE_6 -> 54
        KeyEvent.KEYCODE_7 -> 55
        KeyEvent.KEYCODE_8 -> 56
        KeyEvent.KEYCODE_9 -> 57
        else -> null
    }

    /**
     * Every mapped key event is consumed and forwarded. ACTION_DOWN becomes "keydown" and any
     * other action "keyup". For example, a held DPAD_LEFT with repeatCount 2 sends
     * __radaDispatchKey(37, 'keydown', 'ArrowLeft', true).
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // BACK goes through the system; the back-pressed callback forwards it to the web app.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK goes through the normal dispatch, so the back-pressed callback registered in
            // configureWebView handles it.
            return super.dispatchKeyEvent(event)
        }

        val tizen = mapAndroidKeyToTizen(event.keyCode)
        return if (tizen != null) {
            val type   = if (event.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup"
            val name   = getKeyName(tizen)
            val repeat = event.repeatCount > 0
            evaluateJs("window.__radaDispatchKey && window.__radaDispatchKey($tizen, '$type', '$name', $repeat)")
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * These names match the codes produced by mapAndroidKeyToTizen. A code with no entry here,
     * such as 27 or the digits 48 to 57, is sent with an empty name.
     */
    private fun getKeyName(code: Int): String = when (code) {
        37 -> "ArrowLeft"; 38 -> "ArrowUp"; 39 -> "ArrowRight"; 40 -> "ArrowDown"
        13 -> "Enter";     82 -> "ContextMenu"
        415 -> "MediaPlay"; 19  -> "MediaPause"; 413 -> "MediaStop"
        417 -> "MediaFastForward"; 412 -> "MediaRewind"
        10252 -> "MediaPlayPause"
        427 -> "ChannelUp"; 428 -> "ChannelDown"
        403 -> "ColorF0Red"; 404 -> "ColorF1Green"; 405 -> "ColorF2Yellow"; 406 -> "ColorF3Blue"
        10009 -> "Return"
        else -> ""
    }

    private fun hideSystemUI() {
        // These deprecated flags hide the status and navigation bars and keep layout full screen.
        // The sticky immersive flag lets the bars reappear briefly on a swipe and then hide again.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // The page hears app:resume before multiview resumes. A failure in multiview is only
        // logged, so it cannot abort the lifecycle callback.
        evaluateJs("window.dispatchEvent(new Event('app:resume'))")
        try { multiviewManager.resume() } catch (e: Exception) { Log.w(TAG, "multiviewManager.resume error", e) }
    }

    override fun onPause() {
        super.onPause()
        // The page is told to suspend, the single player is paused and multiview is paused, with a
        // multiview failure only logged.
        evaluateJs("window.dispatchEvent(new Event('app:suspend'))")
        hybridPlayer.pause()
        try { multiviewManager.pause() } catch (e: Exception) { Log.w(TAG, "multiviewManager.pause error", e) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again whenever the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) hideSystemUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if registration had failed in onCreate, so any error is
        // swallowed. Pending HTTP bodies are then dropped and both players released before the
        // WebView is destroyed.
        try { unregisterReceiver(pushReceiver) } catch (_: Throwable) {}
        httpResults.clear()
        try { multiviewManager.release() } catch (e: Exception) { Log.w(TAG, "onDestroy multiviewManager.release error", e) }
        try { hybridPlayer.close() } catch (e: Exception) { Log.w(TAG, "onDestroy hybridPlayer.close error", e) }
        webView.destroy()
    }

    // ── TV banner ─────────────────────────────────────────────────────────────
    // The banner is shown only on the dashboard and browse screens.
    internal fun updateTvBannerVisibility() {
        // For example, the banner shows on "browse" when it is enabled in remote config and the
        // user is either not ad-free or the force-on-paid option is set. On "settings" it stays
        // hidden whatever the flags say.
        val show = (currentTvScreen == "dashboard" || currentTvScreen == "browse") &&
            RemoteConfigManager.tvAdmobBannerEnabled(this) &&
            (!tvAdFree || RemoteConfigManager.tvAdsForceOnPaid(this))
        // The gravity is re-applied only when it differs, and reassigning layoutParams makes the
        // container lay out again in its new position.
        val params = tvAdBannerContainer.layoutParams as? FrameLayout.LayoutParams
        val gravity = if (RemoteConfigManager.tvAdmobBannerTop(this)) Gravity.TOP else Gravity.BOTTOM
        if (params != null && params.gravity != gravity) {
            params.gravity = gravity
            tvAdBannerContainer.layoutParams = params
        }
        if (!show) {
            tvAdBannerContainer.visibility = View.GONE
            return
        }
        // The first call that should show the banner hands loading to Ads.tvBanner. Later calls
        // make the container visible only if it already holds a child view.
        if (!tvBannerLoaded) {
            tvBannerLoaded = true
            Ads.tvBanner(this, tvAdBannerContainer)
        } else if (tvAdBannerContainer.childCount > 0) {
            tvAdBannerContainer.visibility = View.VISIBLE
        }
    }

    // Reads the device token saved by the web app and syncs it once for push messages.
    private fun syncTvTokenFromWebStorage() {
        // Once a token has been synced, later dashboard or browse screen changes skip the lookup
        // for the rest of this activity's life.
        if (tvFcmSynced) return
        // evaluateJavascript returns the result as JSON, so a missing item arrives as "null" and a
        // string arrives quoted; only the outer quotes are stripped, and escapes are not decoded.
        // A token shorter than 20 characters leaves tvFcmSynced false, so the lookup is tried
        // again on the next qualifying screen change.
        webView.evaluateJavascript("localStorage.getItem('iptv_device_token')") { raw ->
            if (raw.isNullOrBlank() || raw == "null") return@evaluateJavascript
            val token = raw.trim().trim('"')
            if (token.length >= 20) {
                tvFcmSynced = true
                val deviceInfo = DeviceInfoUtil.getDeviceInfo(this@TvWebActivity)
                RadaMessagingService.syncTvToken(applicationContext, deviceInfo.mac, deviceInfo.duid, token)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ── HybridPlayer event listener ───────────────────────────────────────────
    private fun setupPlayerListener() {
        // Each event calls a window.__radaAv* hook only if the page defined it. Text arguments are
        // JSON-quoted, so a message such as He said "x" arrives as one valid string literal and
        // cannot break the script.
        hybridPlayer.setEventListener(object : PlayerEventListener {
            override fun onBufferingStart()           = evaluateJs("window.__radaAvOnBufferingStart && window.__radaAvOnBufferingStart()")
            override fun onBufferingComplete()        = evaluateJs("window.__radaAvOnBufferingComplete && window.__radaAvOnBufferingComplete()")
            override fun onCurrentPlayTime(ms: Long) = evaluateJs("window.__radaAvOnCurrentPlayTime && window.__radaAvOnCurrentPlayTime($ms)")
            override fun onStreamCompleted()          = evaluateJs("window.__radaAvOnStreamCompleted && window.__radaAvOnStreamCompleted()")
            override fun onError(msg: String) {
                val safeMsg = JSONObject.quote(msg)
                evaluateJs("window.__radaAvOnError && window.__radaAvOnError($safeMsg)")
            }
            override fun onSubtitleChange(durationMs: Long, subtitleText: String) {
                val safeText = JSONObject.quote(subtitleText)
                evaluateJs("window.__radaAvOnSubtitleChange && window.__radaAvOnSubtitleChange($durationMs, $safeText)")
            }
            // An engine switch is only logged and is not reported to the page.
            override fun onEngineSwitched(engineName: String) {
                Log.i(TAG, "Active player engine switched to: $engineName")
            }
            override fun onVideoFrameRate(fps: Float) {
                // The frame rate reported by the player drives display mode matching when that
                // setting is on.
                applyFrameRate(fps)
            }
        })
    }

    // ── Display refresh rate (AFR) ────────────────────────────────────────────

    private fun applyFrameRate(fps: Float) {
        // The method exits early unless the setting is on. Otherwise it converts the supported and
        // current display modes into FrameRateMatcher modes and lets pickMode choose one. A null
        // choice keeps the current mode; any other choice is set as the window's preferred mode
        // id.
        Log.d(TAG, "AFR: detected ${"%.3f".format(fps)} fps (enabled=${isAfrEnabled()})")
        if (!isAfrEnabled()) return

        val display = window.decorView.display ?: windowManager.defaultDisplay ?: return
        val modes = display.supportedModes.map { FrameRateMatcher.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
        val current = display.mode.let { FrameRateMatcher.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
        val selected = FrameRateMatcher.pickMode(modes, current, fps) ?: return

        Log.i(TAG, "AFR: ${"%.3f".format(fps)} fps -> mode ${selected.id} (${selected.refreshRate} Hz)")
        window.attributes = window.attributes.apply { preferredDisplayModeId = selected.id }
    }

    private fun resetFrameRate() {
        // A preferred mode id of 0 means no preference. Returning early avoids reassigning window
        // attributes when nothing would change.
        if (window.attributes.preferredDisplayModeId == 0) return
        window.attributes = window.attributes.apply { preferredDisplayModeId = 0 }
    }

    /**
     * The setting is read from prefs on every call, so a change made through setAfr applies to the
     * next detected frame rate.
     */
    private fun isAfrEnabled(): Boolean =
        getSharedPreferences("iptv_prefs", MODE_PRIVATE).getBoolean("afr_enabled", false)

    /**
     * Calls arrive on the WebView's bridge thread. Commands that touch players, views or ads are
     * posted to the UI thread, while getters run directly and return to the page synchronously.
     * mvStart closes the single-stream player before starting multiview, so only multiview plays
     * afterwards.
     */
    inner class AndroidBridge {

        // ── Multiview ─────────────────────────────────────────────────────────
        @JavascriptInterface fun mvStart(i: Int)                  = runOnUiThread { try { hybridPlayer.close() } catch (e: Exception) { Log.w(TAG, "hybridPlayer.close error on mvStart", e) }; multiviewManager.start(i) }
        @JavascriptInterface fun mvSetChannel(i: Int, url: String) = runOnUiThread { multiviewManager.setChannel(i, url) }
        @JavascriptInterface fun mvFocus(i: Int)                  = runOnUiThread { multiviewManager.focus(i) }
        @JavascriptInterface fun mvStop()                         = runOnUiThread { multiviewManager.stop() }
        // This reads the multiview state on the bridge thread and returns it to the page as a JSON
        // string.
        @JavascriptInterface fun mvGetState(): String             = multiviewManager.getStateJson()
        @JavascriptInterface fun isMultiviewSupported(): Boolean  = true

        // ── AV player bridge ──────────────────────────────────────────────────
        @JavascriptInterface fun avClose()                 { runOnUiThread { resetFrameRate(); try { hybridPlayer.close() } catch (e: Exception) { Log.w(TAG, "hybridPlayer.close() error", e) } } }
        @JavascriptInterface fun avStop()                 { runOnUiThread { try { hybridPlayer.stop() } catch (e: Exception) { Log.w(TAG, "hybridPlayer.stop() error", e) } } }
        @JavascriptInterface fun avOpen(url: String)      { runOnUiThread { hybridPlayer.open(url) } }
        // Both prepare calls pass no-op callbacks, so the page learns the outcome only through the
        // player listener hooks.
        @JavascriptInterface fun avPrepare()              { runOnUiThread { hybridPlayer.prepareAsync({}, {}) } }
        @JavascriptInterface fun avPrepareAsync()         { runOnUiThread { hybridPlayer.prepareAsync({}, {}) } }
        @JavascriptInterface fun avPause()                { runOnUiThread { hybridPlayer.pause() } }
        @JavascriptInterface fun avPlay()                 { runOnUiThread { hybridPlayer.play() } }
        // The seek callbacks are no-ops too, so completion is visible to the page only through
        // later play-time events.
        @JavascriptInterface fun avSeekTo(ms: Long)       { runOnUiThread { hybridPlayer.seekTo(ms, {}, {}) } }
        @JavascriptInterface fun avSetDisplayRect(x: Int, y: Int, width: Int, height: Int) {}
        @JavascriptInterface fun avSetDisplayMethod(mode: String) { runOnUiThread { hybridPlayer.setDisplayMethod(mode) } }
        @JavascriptInterface fun avSetSilentSubtitle(v: Boolean)  { runOnUiThread { hybridPlayer.setSilentSubtitle(v) } }
        @JavascriptInterface fun avSetStreamingProperty(p: String, v: String) { runOnUiThread { hybridPlayer.setStreamingProperty(p, v) } }
        @JavascriptInterface fun avSetSelectTrack(type: String, idx: Int) { runOnUiThread { hybridPlayer.setSelectTrack(type, idx) } }
        // These getters call the player directly on the bridge thread and return their values to
        // the page synchronously.
        @JavascriptInterface fun avGetDuration(): Long    = hybridPlayer.getDuration()
        @JavascriptInterface fun avGetCurrentTime(): Long = hybridPlayer.getCurrentTime()
        @JavascriptInterface fun avGetState(): String     = hybridPlayer.getState()
        @JavascriptInterface fun avGetTotalTrackInfo(): String     = hybridPlayer.getTotalTrackInfoJson()
        @JavascriptInterface fun avGetCurrentStreamInfo(): String  = hybridPlayer.getCurrentStreamInfoJson()

        // ── Player prefs (passthrough / subtitle delay) ────────────────────────
        @JavascriptInterface fun getPassthrough(): Boolean = hybridPlayer.passthrough
        // This setter assigns on the bridge thread without posting, unlike the delay and engine
        // setters.
        @JavascriptInterface fun setPassthrough(v: Boolean) { hybridPlayer.passthrough = v }
        @JavascriptInterface fun getSubtitleDelay(): Long = hybridPlayer.subtitleDelayMs
        // The subtitle delay is clamped to the range 0 to 10000 ms. For example, 12000 becomes
        // 10000 and -50 becomes 0.
        @JavascriptInterface fun setSubtitleDelay(v: Long) = runOnUiThread { hybridPlayer.setSubtitleDelay(v.coerceIn(0, 10000)) }
        @JavascriptInterface fun getEngine(): String       = hybridPlayer.enginePref
        @JavascriptInterface fun setEngine(engine: String) = runOnUiThread { hybridPlayer.enginePref = engine }
        @JavascriptInterface fun getAudioDelay(): Long     = hybridPlayer.audioDelayMs
        // The audio delay is clamped to the range -5000 to 5000 ms, so negative values are allowed
        // here, unlike the subtitle delay.
        @JavascriptInterface fun setAudioDelay(v: Long)    = runOnUiThread { hybridPlayer.setAudioDelay(v.coerceIn(-5000, 5000)) }

        // ── Synchronous identity ──────────────────────────────────────────────
        @JavascriptInterface fun getMac(): String  = DeviceInfoUtil.getDeviceInfo(this@TvWebActivity).mac
        // Device info is fetched again on every call. Nothing is cached by the bridge.
        @JavascriptInterface fun getDuid(): String = DeviceInfoUtil.getDeviceInfo(this@TvWebActivity).duid

        // Runs the request on the HTTP client's executor; the body is picked up later with httpTake
        @JavascriptInterface
        fun httpAsync(id: Int, method: String, url: String, body: String?, headersJson: String?) {
            // The request runs on OkHttp's dispatcher executor, so the bridge call returns at
            // once. The body is stored under the id before __radaHttpDone(id, status, ok,
            // finalUrl, error) is called, so a following httpTake(id) finds it. For example, a 404
            // reply calls __radaHttpDone(7, 404, false, "…", "").
            okHttpClient.dispatcher.executorService.execute {
                val res = http(method, url, body, headersJson)
                httpResults[id] = res.body
                val finalUrlJs = JSONObject.quote(res.finalUrl)
                val errorJs = JSONObject.quote(res.error)
                evaluateJs(
                    "window.__radaHttpDone && window.__radaHttpDone($id, ${res.status}, ${res.ok}, $finalUrlJs, $errorJs)"
                )
            }
        }

        // remove makes each body retrievable once. A second call or an unknown id returns null.
        @JavascriptInterface
        fun httpTake(id: Int): String? = httpResults.remove(id)

        // ── Ads bridge ────────────────────────────────────────────────────────
        // UI work is posted to the UI thread via runOnUiThread.
        @JavascriptInterface fun showRewardedAd()  { runOnUiThread { if (!Ads.showTvRewarded(this@TvWebActivity) { evaluateJs("window.__radaAdRewarded&&window.__radaAdRewarded()") }) evaluateJs("window.__radaAdDismissed&&window.__radaAdDismissed()") } }
        // The page can check readiness before calling showRewardedAd. That call fires
        // __radaAdDismissed at once when Ads.showTvRewarded returns false, and __radaAdRewarded
        // from its reward callback.
        @JavascriptInterface fun isRewardedReady(): Boolean = Ads.isTvRewardedReady(this@TvWebActivity)
        // The flag is written on the bridge thread, and the banner is then re-evaluated on the UI
        // thread so it hides or shows under the new ad-free state.
        @JavascriptInterface fun setTvAdFree(v: Boolean) { tvAdFree = v; Ads.setTvAdFree(v); runOnUiThread { updateTvBannerVisibility() } }
        // The page is told through __radaPlayerExitDone only when the interstitial callback runs,
        // so it should wait for that hook before continuing.
        @JavascriptInterface fun onTvPlayerExit()  { runOnUiThread { Ads.maybeTvInterstitial(this@TvWebActivity) { evaluateJs("window.__radaPlayerExitDone&&window.__radaPlayerExitDone()") } } }
        // The screen name is stored and the banner updated. Dashboard and browse screens also
        // trigger the one-time token sync from web storage.
        @JavascriptInterface fun onTvScreenChanged(screen: String) { runOnUiThread { currentTvScreen = screen; updateTvBannerVisibility(); if (screen == "dashboard" || screen == "browse") syncTvTokenFromWebStorage() } }

        // ── Navigation ────────────────────────────────────────────────────────
        @JavascriptInterface fun exit()            { runOnUiThread { finishAffinity() } }

        // ── Settings prefs ────────────────────────────────────────────────────
        @JavascriptInterface fun setKeepScreenOn(v: Boolean) { runOnUiThread { window.decorView.keepScreenOn = v } }
        @JavascriptInterface fun getAfr(): Boolean           { return isAfrEnabled() }
        // The setting is written asynchronously with apply. Turning it off clears any preferred
        // display mode right away, while turning it on waits for the next frame rate the player
        // reports.
        @JavascriptInterface fun setAfr(v: Boolean) {
            getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("afr_enabled", v).apply()
            if (!v) runOnUiThread { resetFrameRate() }
        }
    }
}
