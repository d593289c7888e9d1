/*
 * Downloads an M3U playlist over HTTP, turns its #EXTINF entries into M3UItem records, sorts each
 * record into live, movie or series, and can pull a base URL and credentials out of a get.php
 * link. getItems is the cached entry point: it calls fetch, which runs parse on the response body
 * and records lastResolvedUrl, and then stores that URL with the items. The object keeps one
 * cached playlist in plain vars; only lastResolvedUrl is volatile. detectType drives filterByType
 * and groupsForType, which build group counts for one content type.
 */
package com.brivetor.player.data

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.brivetor.player.firebase.FirebaseKit
import com.brivetor.player.utils.UrlUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

object M3UParser {
    /**
     * Built on first use and shared by every fetch. It follows HTTP and HTTPS redirects.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Key for cachedItems. Both are set together, and only after a successful fetch.
     */
    private var cachedUrl: String? = null
    private var cachedItems: List<M3UItem>? = null
    @Volatile
    var lastResolvedUrl: String? = null
        private set

    /**
     * Each attribute regex captures only a non-empty quoted value, so tvg-logo="" gives null, as
     * if the attribute were missing.
     */
    private val LOGO_REGEX = Regex("""tvg-logo="([^"]+)"""")
    private val GROUP_REGEX = Regex("""group-title="([^"]+)"""")
    private val ID_REGEX = Regex("""tvg-id="([^"]+)"""")
    private val UA_REGEX = Regex("""http-user-agent="([^"]+)"""")
    private val REF_REGEX = Regex("""http-referrer="([^"]+)"""")

    /**
     * Matched against the lowercased name, for example "s01e05", "1x05" or "season 2".
     */
    private val SERIES_REGEX = Regex("""\b(s\d{1,2}\s*e\d{1,3}|\d{1,2}x\d{2,3}|sezon\s*\d+|season\s*\d+|bölüm\s*\d+|episode\s*\d+)\b""")
    private val VOD_EXT_REGEX = Regex("""\.(mp4|mkv|avi|mov|wmv|flv|webm|m4v)(\?|$)""")
    private val LIVE_EXT_REGEX = Regex("""\.(m3u8|ts)(\?|$)""")
    private val XTREAM_LIVE_URL_REGEX = Regex("""^https?://[^/]+/(?!(?:movie|movies|vod|series)/)[^/]+/[^/]+/\d+(?:\.(?:ts|m3u8))?(?:\?|$)""")
    private val SERIES_GROUP_KEYWORDS = listOf(
        "dizi", "series", "serien", "série", "temporada", "season", "bölüm",
        "tv shows", "tv comedy", "tv crime", "tv drama", "tv action",
        "tv kids", "tv reality", "tv documentary", "tv science"
    )

    private val MOVIE_GROUP_KEYWORDS = listOf(
        "film", "movie", "cinema", "sinema", "vod", "pelicula", "kino"
    )
    private val LIVE_CHANNEL_GROUP_KEYWORDS = listOf(
        "network", "channel", "kanal", "24/7", "7/24", "radio", "radyo"
    )

    /**
     * The checks run in a fixed order: URL path markers, the name pattern, series group words, the
     * video file extension, live group words and movie group words. Anything unmatched counts as
     * LIVE. For example, ".../a.mp4" in group "Season Pack" becomes SERIES because group words are
     * checked before the extension.
     */
    fun detectType(item: M3UItem): ChannelType {
        val group = item.group.lowercase()
        val name = item.name.lowercase()
        // Everything after the first '|' is dropped, so only the address part is matched.
        val url = item.url.substringBefore('|').trim().lowercase()

        if (url.contains("/series/") || url.contains("/series.")) return ChannelType.SERIES
        if (url.contains("/movie/") || url.contains("/movies/") || url.contains("/vod/")) return ChannelType.MOVIE
        if (url.contains("/live/") || LIVE_EXT_REGEX.containsMatchIn(url) || XTREAM_LIVE_URL_REGEX.containsMatchIn(url)) return ChannelType.LIVE
        if (SERIES_REGEX.containsMatchIn(name)) return ChannelType.SERIES
        if (SERIES_GROUP_KEYWORDS.any { group.contains(it) }) return ChannelType.SERIES
        if (VOD_EXT_REGEX.containsMatchIn(url)) return ChannelType.MOVIE
        // Live words are checked before movie words, so group "Movie Channel" becomes LIVE.
        if (LIVE_CHANNEL_GROUP_KEYWORDS.any { group.contains(it) }) return ChannelType.LIVE
        if (MOVIE_GROUP_KEYWORDS.any { group.contains(it) }) return ChannelType.MOVIE

        return ChannelType.LIVE
    }

    suspend fun fetch(url: String): Result<List<M3UItem>> {
        val trimmedUrl = url.trim()
        val normalizedUrl = if (trimmedUrl.startsWith("http://", true) || trimmedUrl.startsWith("https://", true)) trimmedUrl else "http://$trimmedUrl"
        val candidates = listOf(normalizedUrl)

        var lastError: Throwable? = null
        for (candidate in candidates) {
            try {
                val request = Request.Builder()
                    .url(candidate)
                    .addHeader("User-Agent", "IPTVSmartersPlayer")
                    .build()
                // No dispatcher switch happens here, so the blocking call runs on the caller's
                // thread. The use block closes the response.
                val result = FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("M3U indirilemedi: HTTP ${response.code}")
                    val body = response.body?.string() ?: throw IllegalStateException("M3U boş")
                    val items = parse(body)
                    // Set only after parse returns, so a failed parse leaves the previous value.
                    lastResolvedUrl = candidate
                    items
                }
                return Result.success(result)
            } catch (t: Throwable) {
                lastError = t
            }
        }

        return Result.failure(lastError ?: IllegalStateException("M3U indirilemedi"))
    }

    fun filterByType(items: List<M3UItem>, type: ChannelType): List<M3UItem> {
        return items.filter { detectType(it) == type }
    }

    suspend fun getItems(input: String, forceRefresh: Boolean = false): Result<List<M3UItem>> {
        val normalizedUrl = input.trim()

        if (!forceRefresh && (normalizedUrl == cachedUrl || cachedUrl == toHttpFallback(normalizedUrl))) {
            cachedItems?.let { return Result.success(it) }
        }

        val parsed = fetch(normalizedUrl)
        parsed.onSuccess { items ->
            cachedUrl = lastResolvedUrl ?: normalizedUrl
            cachedItems = items
        }
        return parsed
    }

    fun getCachedItems(): List<M3UItem>? = cachedItems

    /**
     * Flattens every item's groups, counts each distinct name and sorts the result by name,
     * ignoring case.
     */
    fun groups(items: List<M3UItem>): List<M3UGroup> =
        items.flatMap { it.groups }.groupingBy { it }.eachCount().map { M3UGroup(it.key, it.value) }.sortedBy { it.name.lowercase() }

    fun groupsForType(items: List<M3UItem>, type: ChannelType): List<M3UGroup> =
        groups(filterByType(items, type))

    /**
     * The second trace argument maps the result to its item count. Parsing works as a small state
     * machine: #EXTINF sets the pending metadata, #EXTVLCOPT lines replace the headers, and the
     * next non-comment line becomes the URL.
     */
    fun parse(content: String): List<M3UItem> = FirebaseKit.trace(
        "m3u_parse",
        { items: List<M3UItem> -> items.size.toLong() }
    ) {
        val result = mutableListOf<M3UItem>()
        var name: String? = null
        var group = "Genel"
        var logo: String? = null
        var id: String? = null
        var tvgUa: String? = null
        var tvgReferrer: String? = null

        // Trimming also removes the '\r' left by CRLF line endings.
        content.split("\n").forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach

            if (line.startsWith("#EXTINF:")) {
                // The display name follows the first comma outside the attribute quotes.
                var inQuotes = false
                // In `#EXTINF:-1 tvg-name="A, B",Name` the quoted comma is skipped, so the name is
                // "Name".
                val commaIndex = line.indices.firstOrNull { i -> if (line[i] == '"') inQuotes = !inQuotes; line[i] == ',' && !inQuotes } ?: -1
                var extracted = if (commaIndex >= 0) line.substring(commaIndex + 1).trim() else "Unknown"
                // A doubled prefix such as "#EXTINF:-1,#EXTINF:-1,Name" still gives "Name".
                if (extracted.startsWith("#EXTINF:")) {
                    val secondComma = extracted.indexOf(',')
                    if (secondComma >= 0) {
                        extracted = extracted.substring(secondComma + 1).trim()
                    }
                }
                name = if (extracted.isNotEmpty()) extracted else "Unknown"
                id = ID_REGEX.find(line)?.groupValues?.getOrNull(1)
                logo = LOGO_REGEX.find(line)?.groupValues?.getOrNull(1)
                group = GROUP_REGEX.find(line)?.groupValues?.getOrNull(1)?.trim().takeIf { !it.isNullOrEmpty() } ?: "Genel"
                tvgUa = UA_REGEX.find(line)?.groupValues?.getOrNull(1)
                tvgReferrer = REF_REGEX.find(line)?.groupValues?.getOrNull(1)
                return@forEach
            }
            // #EXTVLCOPT lines only take effect after the #EXTINF line, because #EXTINF resets
            // tvgUa and tvgReferrer.
            if (line.startsWith("#EXTVLCOPT:http-user-agent=", ignoreCase = true)) {
                tvgUa = line.substringAfter('=').trim()
                return@forEach
            }
            if (line.startsWith("#EXTVLCOPT:http-referrer=", ignoreCase = true)) {
                tvgReferrer = line.substringAfter('=').trim()
                return@forEach
            }
            // Other directives, such as #EXTM3U, are ignored.
            if (line.startsWith("#")) return@forEach
            // A URL line with no pending #EXTINF is skipped.
            val parsedName = name ?: return@forEach
            // Without a tvg-id, the 1-based position is used: with two items already added, the id
            // is "3".
            val safeId = id?.takeIf { it.isNotBlank() } ?: (result.size + 1).toString()
            val safeUrl = UrlUtils.withHeaders(line, tvgUa, tvgReferrer)
            result.add(M3UItem(safeId, parsedName, safeUrl, logo, group))
            // Resets the state so the next entry inherits nothing.
            name = null; id = null; logo = null; tvgUa = null; tvgReferrer = null; group = "Genel"
        }
        result
    }

    fun parseXtreamFromM3uUrl(input: String?): Triple<String, String, String>? {
        val raw = input?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val normalized = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "http://$raw"
        return runCatching {
            val uri = URI(normalized)
            val path = uri.path ?: return null
            if (!path.lowercase().contains("/get.php")) return null
            val rawQuery = uri.rawQuery ?: return null
            val query = rawQuery.split("&").mapNotNull { token ->
                val idx = token.indexOf('=')
                // Tokens with no '=' or an empty key are dropped. Keys are lowercased, and for a
                // duplicate key the last value wins.
                if (idx <= 0) null else {
                    val key = URLDecoder.decode(token.substring(0, idx), "UTF-8").lowercase()
                    val value = URLDecoder.decode(token.substring(idx + 1), "UTF-8").trim()
                    key to value
                }
            }.toMap()
            val username = query["username"] ?: query["user"] ?: ""
            val password = query["password"] ?: query["pass"] ?: ""
            if (username.isEmpty() || password.isEmpty()) return null

            // Keeps any prefix path, so "/panel/get.php" gives the base path "/panel".
            val cleanPath = path.replace(Regex("/get\\.php.*$", RegexOption.IGNORE_CASE), "").trimEnd('/')
            val portPart = if (uri.port != -1) ":${uri.port}" else ""
            val base = "${uri.scheme}://${uri.host}$portPart$cleanPath"
            Triple(base, username, password)
        }.getOrNull()
    }

    fun toHttpFallback(url: String): String? {
        return if (url.startsWith("https://", true)) url.replaceFirst("^https://".toRegex(RegexOption.IGNORE_CASE), "http://").replace(Regex(":443(/|$)"), "$1") else null
    }
}
