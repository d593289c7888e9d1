/*
 * Builds and caches per-channel program guide data for the live streams of one playlist.
 * loadChannelsWithEpg first tries the SharedPreferences cache through getCachedChannels. On a miss
 * it merges listings from an optional custom XMLTV URL with the Xtream server's guide, derives
 * current and next titles with computeActivePrograms, and writes the result back through
 * saveToCache. Cached entries are keyed by playlistId and expire after 24 hours, and their
 * current/next fields are recomputed on every read. The companion keeps the custom XMLTV URL and a
 * clamped hour offset in the same preferences file.
 */
package com.brivetor.player.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EpgManager(private val context: Context, private val playlistId: String = "default") {
    private val prefs = context.getSharedPreferences("iptv_epg_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Cache lifetime in milliseconds: 24 h × 60 min × 60 s × 1000 = 86,400,000.
     */
    private val CACHE_TTL = 24 * 60 * 60 * 1000L

    /**
     * Includes playlistId so each playlist keeps its own cache, and clearCache and saveToCache
     * touch only this playlist's entry.
     */
    private val storageKey: String get() = "iptv_${playlistId}_epg_cache_v2"

    fun clearCache() {
        prefs.edit().remove(storageKey).apply()
    }

    fun getCachedChannels(): List<EpgChannelItem>? {
        try {
            val json = prefs.getString(storageKey, null) ?: return null
            val cached = gson.fromJson(json, EpgCacheRecord::class.java) ?: return null
            // The record is reused only while it is younger than CACHE_TTL and holds channels.
            // Saved at 10:00, it is served until just before 10:00 the next day, after which null
            // is returned; JSON or read failures also end in null.
            if (System.currentTimeMillis() - cached.updatedAt < CACHE_TTL && cached.channels.isNotEmpty()) {
                // recompute current/next program for the current time
                val now = System.currentTimeMillis()
                // Stored current/next titles go stale, so channels with listings get them
                // recomputed for now, while channels without listings keep their stored
                // placeholder text.
                return cached.channels.map { ch ->
                    if (ch.listings.isNotEmpty()) {
                        val activeInfo = computeActivePrograms(ch.listings, now)
                        ch.copy(
                            currentProgram = activeInfo.currentProgram,
                            nextProgram = activeInfo.nextProgram,
                            currentTimeStr = activeInfo.currentTimeStr
                        )
                    } else {
                        ch
                    }
                }
            }
        } catch (e: Exception) {
            // skip errors
        }
        return null
    }

    suspend fun loadChannelsWithEpg(
        client: XtreamClient,
        streams: List<XtreamStream>,
        onProgress: ((Int, Int) -> Unit)? = null
    ): List<EpgChannelItem> {
        // Önbelleği yükle
        val cached = getCachedChannels()
        // A fresh cache skips all network work, so onProgress is never invoked on this path.
        if (cached != null && cached.isNotEmpty()) {
            return cached
        }

        if (streams.isEmpty()) return emptyList()

        // Progress is reported only as 0 of n here and n of n at the end, not once per stream.
        onProgress?.invoke(0, streams.size)

        val result = mutableListOf<EpgChannelItem>()
        val now = System.currentTimeMillis()

        var allEpgMap: Map<String, List<XtreamEpgListing>> = emptyMap()
        var customXmltvMap: Map<String, List<XtreamEpgListing>> = emptyMap()

        try {
            // custom XMLTV URL varsa önce onu al
            val customXmltvUrl = getCustomXmltvUrl(context, playlistId)
            if (!customXmltvUrl.isNullOrBlank()) {
                val epgIds = streams.mapNotNull { it.epgChannelId }
                val names = streams.map { it.name }
                // Both EPG channel ids and stream names go to the parser, matching the two keys
                // tried for each stream below; toSet drops duplicates.
                val allIds = (epgIds + names).toSet()
                
                customXmltvMap = try {
                    XmltvParser.parseFromUrl(customXmltvUrl, allIds)
                } catch (e: Throwable) {
                    emptyMap()
                }
            }

            // Orijinal Xtream API üzerinden çekim
            allEpgMap = try {
                client.getAllEpg()
            } catch (e: Exception) {
                emptyMap() // API hata verirse sessizce yoksay
            }

            // Kanalları birleştir
            for (stream in streams) {
                val sidStr = stream.streamIdString
                // Tries the stream's epgChannelId key first, then its name. Custom XMLTV listings
                // take precedence over the Xtream map, which is keyed by the stream id string.
                val customEvents = stream.epgChannelId?.let { customXmltvMap[it] } ?: stream.name?.let { customXmltvMap[it] }
                val events = customEvents ?: allEpgMap[sidStr]
                
                if (events != null && events.isNotEmpty()) {
                    val activeInfo = computeActivePrograms(events, now)
                    result.add(
                        EpgChannelItem(
                            id = sidStr,
                            name = stream.name,
                            logo = stream.streamIcon,
                            category = "Canlı TV",
                            streamType = "live",
                            url = client.buildStreamUrl(sidStr, "live"),
                            currentProgram = activeInfo.currentProgram,
                            nextProgram = activeInfo.nextProgram,
                            currentTimeStr = activeInfo.currentTimeStr,
                            listings = events
                        )
                    )
                } else {
                    // EPG sonucu bos donerse canlı yayın listesine al ancak yayın akışı bulunamadı mesajı göster
                    result.add(
                        EpgChannelItem(
                            id = sidStr,
                            name = stream.name,
                            logo = stream.streamIcon,
                            category = "Canlı TV",
                            streamType = "live",
                            url = client.buildStreamUrl(sidStr, "live"),
                            currentProgram = I18n.t(context, "no_program_info"),
                            nextProgram = "",
                            currentTimeStr = "",
                            listings = emptyList()
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Beklenmedik bir hatada çökmeden o ana kadarki sonuçla devam et
        }

        // Also reached after a mid-loop failure, in which case result holds only the channels
        // added before it.
        onProgress?.invoke(streams.size, streams.size)

        // Yakalanan önbelleğe yaz. A result without a single listing (the EPG fetch
        // failed or the server has none) is not cached, so the next load asks again.
        if (result.any { it.listings.isNotEmpty() }) {
            saveToCache(result)
        }

        return result
    }

    /**
     * Stamps the record with the current time, which getCachedChannels compares against CACHE_TTL.
     * Serialization or write errors are swallowed, so the previous entry stays in place.
     */
    fun saveToCache(channels: List<EpgChannelItem>) {
        try {
            val record = EpgCacheRecord(
                updatedAt = System.currentTimeMillis(),
                channels = channels
            )
            prefs.edit().putString(storageKey, gson.toJson(record)).apply()
        } catch (e: Exception) {
            // skip
        }
    }

    companion object {
        private const val PREF_EPG_OFFSET = "epg_offset_hours"
        private const val PREF_CUSTOM_XMLTV_PREFIX = "custom_xmltv_"

        @Volatile
        var offsetSec: Long = 0

        /**
         * Scans listings in list order for the first one whose [start, stop) range contains
         * nowMillis, with seconds scaled to milliseconds. Example: 20:00–21:00 at 20:30 gives that
         * title, "20:00 - 21:00" in the default time zone, and the next list entry's title; at
         * exactly 21:00 it no longer matches. With no match, the first listing's title is used and
         * next and time stay null, and an empty list gives all nulls.
         */
        fun computeActivePrograms(listings: List<XtreamEpgListing>, nowMillis: Long = System.currentTimeMillis()): ActiveProgramInfo {
            var currentTitle: String? = null
            var nextTitle: String? = null
            var timeStr: String? = null
            val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())

            for ((index, ev) in listings.withIndex()) {
                val evStart = ev.startSec() * 1000L
                val evEnd = ev.stopSec() * 1000L
                if (evStart <= nowMillis && nowMillis < evEnd) {
                    currentTitle = ev.title
                    timeStr = "${fmt.format(Date(evStart))} - ${fmt.format(Date(evEnd))}"
                    if (index + 1 < listings.size) {
                        nextTitle = listings[index + 1].title
                    }
                    break
                }
            }
            // eğer şu an bir program yoksa bile ilk yayın akışını göster
            if (currentTitle == null && listings.isNotEmpty()) {
                currentTitle = listings[0].title
            }
            return ActiveProgramInfo(currentTitle, nextTitle, timeStr)
        }

        fun getCustomXmltvUrl(context: Context, playlistId: String = "default"): String? {
            return context.getSharedPreferences("iptv_epg_prefs", Context.MODE_PRIVATE).getString(PREF_CUSTOM_XMLTV_PREFIX + playlistId, null)
        }

        /**
         * A null or blank url removes this playlist's entry; otherwise the URL is stored with
         * surrounding whitespace trimmed.
         */
        fun setCustomXmltvUrl(context: Context, playlistId: String = "default", url: String?) {
            val prefs = context.getSharedPreferences("iptv_epg_prefs", Context.MODE_PRIVATE)
            if (url.isNullOrBlank()) {
                prefs.edit().remove(PREF_CUSTOM_XMLTV_PREFIX + playlistId).apply()
            } else {
                prefs.edit().putString(PREF_CUSTOM_XMLTV_PREFIX + playlistId, url.trim()).apply()
            }
        }

        /**
         * Returns 0 when nothing has been saved; reading does not update offsetSec.
         */
        fun getEpgOffsetHours(context: Context): Int {
            return context.getSharedPreferences("iptv_epg_prefs", Context.MODE_PRIVATE).getInt(PREF_EPG_OFFSET, 0)
        }

        fun setEpgOffsetHours(context: Context, hours: Int) {
            // Keeps the stored value within ±12 hours: 15 becomes 12, which sets offsetSec to
            // 43,200.
            val clamped = hours.coerceIn(-12, 12)
            context.getSharedPreferences("iptv_epg_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_EPG_OFFSET, clamped)
                .apply()
            offsetSec = clamped * 3600L
        }
    }
}
