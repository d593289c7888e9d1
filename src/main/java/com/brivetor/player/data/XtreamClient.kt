/*
 * Talks to an Xtream-style panel over HTTP. Every catalogue, info and EPG call goes through
 * fetchApi, which builds a player_api.php query with the account credentials and returns raw JSON
 * text that the public getters turn into model objects with Gson. Responses are kept in two cache
 * levels, an in-memory map and one JSON file per key under the app's files directory, and each
 * level is checked against a time-to-live. A per-key mutex means concurrent callers asking for the
 * same key cause a single network request, and list responses also keep their parsed form so that
 * reading the same body again skips Gson. Separate helpers build playable stream, episode and
 * timeshift URLs, and newSince compares stored ID snapshots with fresh lists to count new items.
 */
package com.brivetor.player.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The cache keys, the query strings and every built stream URL carry user and pass, and both are
 * fixed vals, so one instance always serves exactly one account.
 */
class XtreamClient(
    private val context: Context,
    serverUrl: String,
    private val user: String,
    private val pass: String,
    private val deviceToken: String? = null
) {
    @Volatile
    var baseUrl: String = serverUrl.trimEnd('/').let {
        if (it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)) it else "http://$it"
    }
        private set
    /**
     * Base for the token route in fetchApiUncached; that route runs only while both this and
     * deviceToken are non-empty.
     */
    private var proxyBase: String? = null
    
    /**
     * Shared by all requests: connects give up after 15 s and reads after 20 s, and redirects,
     * including switches between http and https, are followed automatically, which
     * resolveStreamUrl relies on.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    private val gson = Gson()
    
    /**
     * timestamp is in epoch milliseconds and is compared with a caller's TTL in readCache; data is
     * typed Any, but readCache only hands back String values.
     */
    data class CacheEntry(val timestamp: Long, val data: Any)
    private val memoryCache = ConcurrentHashMap<String, CacheEntry>()

    /**
     * One Mutex per cache key, created on first use and never removed, so the map grows with the
     * number of distinct service and parameter pairs requested.
     */
    private val fetchLocks = ConcurrentHashMap<String, Mutex>()

    /** Ham yanıtı ve ondan ayrıştırılmış değeri saklayan önbellek */
    private val parsedCache = ConcurrentHashMap<String, Pair<String, Any>>()
    
    /**
     * Created lazily on first cache access and made if missing; files are named <cacheKey>.json,
     * and each file's modification time serves as the entry's write time.
     */
    private val diskCacheDir: File by lazy {
        File(context.filesDir, "xtream_cache").apply { if (!exists()) mkdirs() }
    }

    /**
     * Returns cached text when a fresh copy exists, otherwise fetches under a per-key lock; ttlMs
     * defaults to 24 hours (86,400,000 ms). params must be empty or start with "&", because it is
     * appended straight onto the query string.
     */
    private suspend fun fetchApi(service: String, params: String = "", ttlMs: Long = 86_400_000L): String? {
        val cacheKey = getCacheKey(service, params)

        // 1. Hızlı yol: Cache hit (mutex edinmeden)
        val cachedData = readCache(cacheKey, ttlMs)
        if (cachedData != null) return cachedData

        // 2. Per-key Mutex: aynı service+params için eşzamanlı network dalgasını önle
        val lock = fetchLocks.computeIfAbsent(cacheKey) { Mutex() }
        // The second readCache inside the lock is what makes the lock pay off: if three coroutines
        // miss together, the first fetches and writes the cache, and the other two find that copy
        // here instead of sending their own requests.
        lock.withLock {
            // Mutex edinildikten sonra cache'i tekrar kontrol et
            // (başka bir coroutine bu sırada cache'e yazmış olabilir)
            val cachedDataAfterLock = readCache(cacheKey, ttlMs)
            if (cachedDataAfterLock != null) return cachedDataAfterLock

            // Mutex edinmiştir — güvenli şekilde fetch başlat
            return withContext(Dispatchers.IO) {
                // The blocking OkHttp call runs on the IO dispatcher while the lock is still held,
                // so waiting coroutines stay suspended until the response or the failure is known.
                fetchApiUncached(service, params, cacheKey)
            }
        }
    }

    /** Cache miss sonrası HTTP isteği. Yalnızca mutex içinden çağrılmalıdır. */
    internal fun fetchApiUncached(service: String, params: String, cacheKey: String): String? {
        // Credentials are form-encoded so that characters such as & or = in a password cannot
        // break the query string.
        val userEncoded = URLEncoder.encode(user, StandardCharsets.UTF_8.toString())
        val passEncoded = URLEncoder.encode(pass, StandardCharsets.UTF_8.toString())

        // Base URLs are tried in order; the first one that returns a non-blank body wins, and
        // later entries are not contacted.
        val urlVariants = mutableListOf(baseUrl)

        for (baseVariant in urlVariants.filterNotNull()) {
            try {
                // An empty service yields the bare login query, whose answer authenticate,
                // getServerTimeZone and getUserInfo read for user_info and server_info.
                val url = if (service.isEmpty()) {
                    "$baseVariant/player_api.php?username=$userEncoded&password=$passEncoded$params"
                } else {
                    "$baseVariant/player_api.php?username=$userEncoded&password=$passEncoded&action=$service$params"
                }

                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "IPTVSmartersPlayer")
                    .addHeader("Accept", "application/json, text/plain, */*")
                    .build()

                // use closes the response on every path. The return inside it leaves
                // fetchApiUncached entirely, while return@use only ends this attempt and moves on
                // to the next base or the token route.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        android.util.Log.w("XtreamClient", "Direct HTTP failed: ${response.code} for $service on $baseVariant")
                        return@use
                    }
                    val body = response.body?.string()
                    // A successful but blank body counts as a failure and is never cached, so an
                    // empty reply cannot be served from cache for the next 24 hours.
                    if (!body.isNullOrBlank()) {
                        writeCache(cacheKey, body)
                        return body
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("XtreamClient", "Direct call error on $baseVariant: ${e.message}")
                continue
            }
        }

        // Başarısız olduğunda cihaz token proxy yolunu dene
        if (!deviceToken.isNullOrEmpty() && !proxyBase.isNullOrEmpty()) {
            // The token goes both into the query and into the X-Device-Token header; the service
            // becomes a path segment under proxyBase, and params follow the token.
            try {
                val tokenEncoded = URLEncoder.encode(deviceToken, StandardCharsets.UTF_8.toString())
                val url = "$proxyBase/$service?token=$tokenEncoded$params"
                val request = Request.Builder()
                    .url(url)
                    .addHeader("X-Device-Token", deviceToken)
                    .addHeader("User-Agent", "IPTVSmartersPlayer")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string()
                        if (!body.isNullOrBlank()) {
                            writeCache(cacheKey, body)
                            return body
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("XtreamClient", "Proxy call error: ${e.message}")
            }
        }

        // Null means both the direct and the token routes failed; callers turn it into an empty
        // list, null or a failure Result.
        return null
    }

    private fun getCacheKey(service: String, params: String): String {
        // The password's hash is part of the key, so an answer for one password is never read for another.
        val host = "${baseUrl}_${user}_${Integer.toHexString(pass.hashCode())}".replace(Regex("[^a-zA-Z0-9]"), "_")
        return "xtream_cache_${host}_${service}_$params"
    }
    
    /**
     * The memory map is checked before disk, and an expired entry is dropped from whichever level
     * holds it, so a caller with a shorter TTL can evict data that another caller would still
     * accept.
     */
    private fun readCache(key: String, ttlMs: Long = 86_400_000L): String? {
        val now = System.currentTimeMillis()
        
        // 1. Memory cache
        val memEntry = memoryCache[key]
        if (memEntry != null) {
            if (now - memEntry.timestamp < ttlMs) {
                // A memory entry whose value is not a String returns null here without falling
                // through to disk.
                return memEntry.data as? String
            } else {
                memoryCache.remove(key)
            }
        }
        
        // 2. Disk cache
        val file = File(diskCacheDir, "$key.json")
        if (file.exists()) {
            val age = now - file.lastModified()
            if (age < ttlMs) {
                return try {
                    val content = file.readText(StandardCharsets.UTF_8)
                    // The memory entry takes the file's modification time rather than now, so
                    // reading a file does not extend its life.
                    memoryCache[key] = CacheEntry(file.lastModified(), content)
                    content
                } catch (e: Exception) {
                    // An unreadable file is deleted so that the next call refetches instead of
                    // failing again.
                    file.delete()
                    null
                }
            } else {
                file.delete()
            }
        }
        return null
    }
    
    private fun writeCache(key: String, data: Any) {
        val timestamp = System.currentTimeMillis()
        memoryCache[key] = CacheEntry(timestamp, data)
        
        // Only String data goes to disk; any other value lives in memory until the process ends or
        // clearCache runs. A failed disk write is only logged and leaves the memory copy in place.
        if (data is String) {
            try {
                val file = File(diskCacheDir, "$key.json")
                file.writeText(data, StandardCharsets.UTF_8)
            } catch (e: Exception) {
                android.util.Log.w("XtreamClient", "Disk cache write error: ${e.message}")
            }
        }
    }

    suspend fun authenticate(): Result<Boolean> {
        // Uses the default 24-hour TTL, so a cached login reply can report success without
        // contacting the server.
        val responseJson = fetchApi("") ?: return Result.failure(Exception("Sunucuya bağlanılamadı. Lütfen URL, kullanıcı adı ve şifrenizi kontrol edin."))
        return try {
            val root = gson.fromJson(responseJson, com.google.gson.JsonObject::class.java)
            val userInfo = root.getAsJsonObject("user_info")
            if (userInfo != null) {
                // Missing fields default to passing values, auth 1 and status Active, so
                // {"user_info":{"auth":0}} fails with status Active, while a user_info with
                // neither field succeeds.
                val auth = userInfo.get("auth")?.asInt ?: 1
                val status = userInfo.get("status")?.asString ?: "Active"
                if (auth == 1 && status.equals("Active", ignoreCase = true)) {
                    Result.success(true)
                } else {
                    Result.failure(Exception("Hesap aktif değil: $status"))
                }
            } else {
                // A response without a user_info object counts as a successful login.
                Result.success(true)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getLiveCategories(): List<XtreamCategory> {
        // Gson errors are not caught here and reach the caller; a JSON null parses to null and
        // becomes an empty list.
        val json = fetchApi("get_live_categories") ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<XtreamCategory>>() {}.type) ?: emptyList()
    }

    // ── VOD ──────────────────────────────────────────────────────────────────────

    suspend fun getVodCategories(): List<XtreamCategory> {
        val json = fetchApi("get_vod_categories") ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<XtreamCategory>>() {}.type) ?: emptyList()
    }

    suspend fun getVodStreams(categoryId: String? = null): List<XtreamStream> {
        // Turns a failed fetch into an empty list; the OrNull variant tells a failure apart from
        // an empty catalogue.
        return getVodStreamsOrNull(categoryId) ?: emptyList()
    }

    /** Yanıt alınamazsa null döner. */
    suspend fun getVodStreamsOrNull(categoryId: String? = null): List<XtreamStream>? {
        // categoryId is appended without encoding, and the same catParam text builds both the
        // fetch key and the parsed-cache key, for example "get_vod_streams&category_id=7".
        val catParam = if (categoryId != null) "&category_id=$categoryId" else ""
        val raw = fetchApi("get_vod_streams", catParam, LIST_TTL_MS) ?: return null
        // When the raw body is the same String instance as last time, as on a memory cache hit,
        // the stored parsed list is reused without parsing.
        return parseCached<List<XtreamStream>>("get_vod_streams$catParam", raw)
    }

    suspend fun getVodInfo(vodId: String): XtreamVodInfo? {
        // Unlike the list calls, IDs here are URL-encoded; a parse failure gives null, the same as
        // a failed fetch.
        val params = "&vod_id=${URLEncoder.encode(vodId, StandardCharsets.UTF_8.toString())}"
        val json = fetchApi("get_vod_info", params) ?: return null
        return try { gson.fromJson(json, XtreamVodInfo::class.java) } catch (e: Exception) { null }
    }

    // ── Series ───────────────────────────────────────────────────────────────────

    suspend fun getSeriesCategories(): List<XtreamCategory> {
        val json = fetchApi("get_series_categories") ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<XtreamCategory>>() {}.type) ?: emptyList()
    }

    suspend fun getSeries(categoryId: String? = null): List<XtreamSeries> {
        return getSeriesOrNull(categoryId) ?: emptyList()
    }

    suspend fun getSeriesOrNull(categoryId: String? = null): List<XtreamSeries>? {
        val catParam = if (categoryId != null) "&category_id=$categoryId" else ""
        val raw = fetchApi("get_series", catParam, LIST_TTL_MS) ?: return null
        return parseCached<List<XtreamSeries>>("get_series$catParam", raw)
    }

    /**
     * ttlMs lets a caller ask for fresher data than the 24-hour default, and it also triggers
     * eviction of older entries as described in readCache.
     */
    suspend fun getSeriesInfo(seriesId: String, ttlMs: Long = 86_400_000L): XtreamSeriesInfo? {
        val params = "&series_id=${URLEncoder.encode(seriesId, StandardCharsets.UTF_8.toString())}"
        val json = fetchApi("get_series_info", params, ttlMs) ?: return null
        return try { gson.fromJson(json, XtreamSeriesInfo::class.java) } catch (e: Exception) { null }
    }

    suspend fun getSeriesDetail(seriesId: String, ttlMs: Long = 86_400_000L): SeriesDetail? {
        val info = getSeriesInfo(seriesId, ttlMs) ?: return null
        // A series without an info block yields null even when it has episodes.
        val details = info.info ?: return null
        val seasons = info.seasons?.sortedBy { it.seasonNumber } ?: emptyList()

        // Seasons come from the keys of the episodes map, and the seasons list only supplies
        // names. Keys "2" and "1" give bundles in the order 1, 2, and a season without a matching
        // list entry is named "Sezon 2".
        val seasonBundles = if (info.episodes.isEmpty()) {
            emptyList()
        } else {
            info.episodes.entries
                .sortedBy { seasonNumberOf(it.key) }
                .map { (seasonKey, eps) ->
                    val seasonNum = seasonNumberOf(seasonKey)
                    val meta = seasons.firstOrNull { it.seasonNumber == seasonNum }
                    SeriesSeasonBundle(
                        seasonNumber = seasonNum,
                        name = meta?.name ?: "Sezon $seasonNum",
                        episodes = eps.sortedBy { it.episodeNum }
                    )
                }
        }

        return SeriesDetail(
            id = seriesId,
            name = details.name ?: "",
            cover = details.cover,
            plot = details.plot,
            cast = details.cast,
            director = details.director,
            genre = details.genre,
            releaseDate = details.releaseDate,
            rating = details.rating,
            backdrop = details.backdropPath ?: emptyList(),
            seasons = seasonBundles
        )
    }

    /**
     * Keeps every digit and parses them together: "season_3" gives 3, "1a2" gives 12, and a key
     * with no digits or too many for an Int gives 0.
     */
    internal fun seasonNumberOf(key: String): Int = key.filter { it.isDigit() }.toIntOrNull() ?: 0

    // ── Live ─────────────────────────────────────────────────────────────────────

    suspend fun getAllEpg(): Map<String, List<XtreamEpgListing>> {
        val allPrograms = mutableMapOf<String, MutableList<XtreamEpgListing>>()
        // The whole table is cached for only 5 minutes (300,000 ms); a fetch or parse failure
        // yields an empty map.
        val json = fetchApi("get_simple_data_table", "&limit=0", 300_000L) ?: return emptyMap()

        val response = try {
            gson.fromJson(json, EpgDataTableResponse::class.java)
        } catch (e: Exception) {
            null
        }

        response?.epgListings?.forEach { epg ->
            val sidStr = (epg.streamId ?: epg.epgId)?.idString()
            // Listings are grouped by stream ID, falling back to the EPG ID; entries with neither
            // are skipped.
            if (sidStr.isNullOrEmpty()) return@forEach
            val decodedEpg = XtreamEpgListing(
                id = epg.id?.toString(),
                epgId = epg.epgId?.toString(),
                title = decodeEpgString(epg.title),
                lang = epg.lang,
                start = epg.start,
                end = epg.end,
                description = decodeEpgString(epg.description),
                startTimestamp = epg.startTimestamp?.toString(),
                stopTimestamp = epg.stopTimestamp?.toString()
            )
            allPrograms.getOrPut(sidStr) { mutableListOf() }.add(decodedEpg)
        }

        val now = System.currentTimeMillis() / 1000
        // Each channel keeps at most four programmes whose stop time in seconds is still after
        // now; a missing or non-numeric stop counts as 0 and is dropped, and channels left empty
        // are removed. The sort uses the start timestamp as text.
        return allPrograms.mapValues { (_, progs) ->
            progs.sortedBy { it.startTimestamp }
                .filter { (it.stopTimestamp?.toLongOrNull() ?: 0L) > now } // Sadece gelecek ve şu anki
                .take(4)
        }.filter { it.value.isNotEmpty() }
    }

    suspend fun getFullEpg(streamId: String): List<XtreamEpgListing> {
        // Unlike getAllEpg, every listing comes back, past ones included, together with the
        // archive flag, sorted by start timestamp text; any Throwable while parsing gives an empty
        // list.
        val params = "&stream_id=${URLEncoder.encode(streamId, StandardCharsets.UTF_8.toString())}"
        val json = fetchApi("get_simple_data_table", params, 300_000L) ?: return emptyList()

        val response = try {
            gson.fromJson(json, EpgDataTableResponse::class.java)
        } catch (e: Throwable) {
            null
        }

        return response?.epgListings?.map { epg ->
            XtreamEpgListing(
                id = epg.id?.idString(),
                epgId = epg.epgId?.idString(),
                title = decodeEpgString(epg.title),
                lang = epg.lang,
                start = epg.start,
                end = epg.end,
                description = decodeEpgString(epg.description),
                startTimestamp = epg.startTimestamp?.idString(),
                stopTimestamp = epg.stopTimestamp?.idString(),
                hasArchive = epg.hasArchive?.idString()
            )
        }?.sortedBy { it.startTimestamp } ?: emptyList()
    }

    suspend fun getShortEpg(streamId: String, limit: Int = 10): List<XtreamEpgListing> {
        val params = "&stream_id=${URLEncoder.encode(streamId, StandardCharsets.UTF_8.toString())}&limit=$limit"
        val json = fetchApi("get_short_epg", params, 300_000L) ?: return emptyList()
        return try {
            val resp = gson.fromJson(json, ShortEpgResponse::class.java)
            // epg_listings is preferred, and the updates field is used only when the first is
            // absent.
            val list = resp.epgListings ?: resp.epgListingsUpdates ?: emptyList()
            list.map { epg ->
                epg.copy(
                    title = decodeEpgString(epg.title),
                    description = decodeEpgString(epg.description)
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun decodeEpgString(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        return try {
            // The code treats titles and descriptions as Base64 text and reads the decoded bytes
            // as UTF-8.
            android.util.Base64.decode(text, android.util.Base64.DEFAULT).toString(StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // Text that Base64 rejects is returned unchanged; null or empty input gives an empty
            // string, never null.
            text
        }
    }

    suspend fun getLiveStreams(categoryId: String? = null): List<XtreamStream> =
        getLiveStreamsOrNull(categoryId) ?: emptyList()

    suspend fun getLiveStreamsOrNull(categoryId: String? = null): List<XtreamStream>? {
        val catParam = if (categoryId != null) "&category_id=$categoryId" else ""
        val raw = fetchApi("get_live_streams", catParam, LIST_TTL_MS) ?: return null
        return parseCached<List<XtreamStream>>("get_live_streams$catParam", raw)
    }

    // ── URL Builders ─────────────────────────────────────────────────────────────

    fun buildStreamUrl(streamId: String, type: String = "live", extension: String? = null): String {
        val ext = when (type) {
            "live" -> {
                // The live container comes from the "live_format" preference in iptv_prefs: only
                // "m3u8" selects .m3u8, and any other value or none selects .ts.
                val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                val fmt = prefs.getString(PREF_LIVE_FORMAT, "ts") ?: "ts"
                if (fmt == "m3u8") ".m3u8" else ".ts"
            }
            "movie", "series" -> if (!extension.isNullOrEmpty()) "." + extension.removePrefix(".") else ".mkv"
            else -> ""
        }
        return "$baseUrl/$type/$user/$pass/$streamId$ext"
    }

    fun buildEpisodeUrl(episode: XtreamEpisode): String {
        // Uses the same extension rule as movie streams, but the path holds the episode's idString
        // rather than a stream ID.
        val ext = if (!episode.containerExtension.isNullOrEmpty()) {
            ".${episode.containerExtension.removePrefix(".")}"
        } else ".mkv"
        return "$baseUrl/series/$user/$pass/${episode.idString}$ext"
    }

    fun buildTimeshiftUrl(streamId: String, start: Long, durationMins: Int, tz: TimeZone = TimeZone.getDefault()): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        sdf.timeZone = tz
        // start is in Unix seconds, hence the factor of 1000. It is formatted in tz as the date, a
        // colon, then hour and minute joined by a dash, so passing the zone from getServerTimeZone
        // gives the server's wall-clock time.
        val startStr = sdf.format(Date(start * 1000))
        // Timeshift paths always end in .ts, whatever the live format preference says.
        return "$baseUrl/timeshift/$user/$pass/$durationMins/$startStr/$streamId.ts"
    }

    suspend fun resolveStreamUrl(url: String): String {
        if (url.isEmpty()) return url
        var finalUrl = url
        
        try {
            val request = Request.Builder()
                .url(url)
                .addHeader("Range", "bytes=0-0")
                .addHeader("User-Agent", "IPTVSmartersPlayer")
                .build()
            // A one-byte Range request lets OkHttp follow redirects cheaply, and the URL of the
            // last request in the chain is returned. Any failure keeps the input URL, and an empty
            // URL returns at once.
            finalUrl = client.newCall(request).execute().use { response ->
                response.request.url.toString()
            }
        } catch (e: Exception) {
            // fallback to normal URL
        }
        return finalUrl
    }

    /**
     * Clears the memory, parsed and disk caches, but leaves the ID snapshots and per-key mutexes
     * in place, so the next checkNewContent still compares against the old IDs.
     */
    fun clearCache() {
        memoryCache.clear()
        parsedCache.clear()
        try {
            diskCacheDir.listFiles()?.forEach { it.delete() }
        } catch (e: Exception) {
            android.util.Log.w("XtreamClient", "Cache clear error: ${e.message}")
        }
    }

    /**
     * Counts of new live streams, movies and series from checkNewContent; total sums the three.
     */
    data class NewContent(val live: Int, val movies: Int, val series: Int) {
        val total get() = live + movies + series
    }

    // ── Yeni içerik sayımı ──────────────────────────────────────────────────────

    private val idsDir: File by lazy {
        // Holds one text file per list service with the IDs seen at the last count, one ID per
        // line.
        File(context.filesDir, "xtream_ids").also { it.mkdirs() }
    }

    /** Kaydedilmiş stream ID'leri ile karşılaştırıp yeni eklenenlerin sayısını döndürür */
    private suspend fun newSince(service: String, fetch: suspend () -> List<String>?): Int {
        // The fetch runs first, so the list cache may be refreshed before the timestamps below are
        // compared.
        val all = fetch() ?: return 0
        val cacheKey = getCacheKey(service, "")
        val idsFile = File(idsDir, "$cacheKey.txt")
        // If the ID snapshot is at least as new as the cached list file, this list was already
        // counted, so 0 is returned rather than counting the same additions twice.
        if (idsFile.exists() && idsFile.lastModified() >= File(diskCacheDir, "$cacheKey.json").lastModified()) {
            return 0
        }
        val last = if (idsFile.exists()) idsFile.readLines().toHashSet() else null
        // Mevcut ID'leri kaydet
        runCatching { idsFile.writeText(all.joinToString("\n")) }
        // A first run has no snapshot, so it writes one and reports 0. Later, with old IDs {1,2}
        // and a new list [1,2,3,4], the result is 2.
        if (last == null) return 0
        return all.count { it !in last }
    }

    /** Aynı ham yanıt için önceden ayrıştırılmış değeri döndürür; yoksa ayrıştırıp saklar */
    private inline fun <reified T> parseCached(key: String, raw: String): T? {
        val cached = parsedCache[key]
        // Compares identity (===), not equality, which is cheap: a reused String instance can only
        // come from the same cached body, while a refetched or disk-read body gets parsed afresh.
        if (cached != null && cached.first === raw) return cached.second as T
        val value: T? = gson.fromJson(raw, object : TypeToken<T>() {}.type)
        // A null parse is not stored, so parsing is retried on the next call.
        if (value != null) parsedCache[key] = Pair(raw, value)
        return value
    }

    /**
     * The three lists are fetched and compared one after another on the IO dispatcher.
     */
    suspend fun checkNewContent(): NewContent = withContext(Dispatchers.IO) {
        val live   = newSince("get_live_streams") { getLiveStreams().map { it.streamId.toString() } }
        val movies = newSince("get_vod_streams")  { getVodStreams().map { it.streamId.toString() } }
        val series = newSince("get_series")       { getSeries().map { it.seriesId.toString() } }
        NewContent(live, movies, series)
    }

    fun lastListFetch(): Long {
        val services = listOf("get_live_streams", "get_vod_streams", "get_series")
        // File.lastModified returns 0 for a missing file, so the result is 0 when no list has been
        // cached yet.
        return services.maxOf { service ->
            File(diskCacheDir, "${getCacheKey(service, "")}.json").lastModified()
        }
    }

    // ── Sunucu zaman dilimi ────────────────────────────────────────────────────

    /** server_info yanıtından sunucunun zaman dilimini döndürür; alınamazsa cihaz saat dilimine düşer */
    suspend fun getServerTimeZone(): TimeZone {
        // Shares the bare login cache key with authenticate but uses a 5-minute TTL, so a cached
        // login reply older than that is evicted here and fetched again.
        val json = fetchApi("", ttlMs = 300_000L) ?: return TimeZone.getDefault()
        return try {
            val root = gson.fromJson(json, com.google.gson.JsonObject::class.java)
            val tz = root.getAsJsonObject("server_info")?.get("timezone")?.asString
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so only a missing
            // field or a parse error falls back to the device zone.
            if (tz != null) TimeZone.getTimeZone(tz) else TimeZone.getDefault()
        } catch (e: Throwable) {
            TimeZone.getDefault()
        }
    }

    // ── userInfo ────────────────────────────────────────────────────────────────

    /** user_info objesini döndürür; alınamazsa null */
    suspend fun getUserInfo(): com.google.gson.JsonObject? {
        // Makes the same 5-minute bare login fetch as getServerTimeZone; gives null if the fetch
        // or parse fails or the field is absent.
        val json = fetchApi("", ttlMs = 300_000L) ?: return null
        return try {
            val root = gson.fromJson(json, com.google.gson.JsonObject::class.java)
            root.getAsJsonObject("user_info")
        } catch (e: Throwable) { null }
    }

    companion object {
        /**
         * 12 hours is 43,200,000 ms; this TTL applies to the live, VOD and series lists instead of
         * the 24-hour default.
         */
        const val LIST_TTL_MS = 12L * 60 * 60 * 1000  // 12 saat
        const val PREF_LIVE_FORMAT = "live_format"
    }
}
