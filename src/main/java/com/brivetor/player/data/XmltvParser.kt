package com.brivetor.player.data

import android.util.Xml
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.brivetor.player.firebase.FirebaseKit
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * Stream-parses an XMLTV URL and extracts programme listings for a set of target channels.
 *
 * Heap-safe by design:
 *  - uses [XmlPullParser] (streaming) instead of building a DOM tree
 *  - only retains program entries whose channel appears in [targetChannels]
 *  - only keeps the first [maxPerChannel] upcoming entries per channel
 *  - handles gzipped (.gz) XMLTV payloads transparently
 */
object XmltvParser {

    /**
     * Downloads and parses an XMLTV file, returning a map of channel id -> [List<XtreamEpgListing>]
     * for the requested channels (all channels when [targetChannels] is empty).
     */
    suspend fun parseFromUrl(
        urlString: String,
        targetChannels: Set<String> = emptySet(),
        maxPerChannel: Int = 10
    ): Map<String, List<XtreamEpgListing>> = withContext(Dispatchers.IO) {
        // The trace is stopped in finally, so it closes on failure too and reports only the
        // listings kept.
        val trace = FirebaseKit.startTrace("xmltv_parse")
        val grouped = mutableMapOf<String, MutableList<XtreamEpgListing>>()
        var stream: InputStream? = null
        var conn: HttpURLConnection? = null
        var totalItems = 0L

        try {
            val url = URL(urlString)
            conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 25_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "RadaTV/1.0")
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate")

            var raw: InputStream = conn.inputStream
            val enc = conn.contentEncoding?.lowercase().orEmpty()
            // Gzip is detected from either the .gz suffix or the Content-Encoding header, deflate
            // from the header; other encodings are read as-is.
            if (urlString.endsWith(".gz", ignoreCase = true) || enc.contains("gzip")) {
                raw = GZIPInputStream(raw)
            } else if (enc.contains("deflate")) {
                raw = InflaterInputStream(raw)
            }
            stream = raw

            val parser = Xml.newPullParser().apply {
                // A null encoding lets the parser take the charset from the XML declaration.
                setInput(raw, null)
            }

            var currentChannel: String? = null
            var currentTitle: String? = null
            var currentDesc: String? = null
            var currentStart = 0L
            var currentStop = 0L

            // In seconds, to compare with parseXmltvDate results.
            val nowSec = System.currentTimeMillis() / 1000L
            // Normalize target channels for query (lowercase, trimmed)
            val normalizedTargets = targetChannels.map { it.lowercase().trim() }.toHashSet()

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name.lowercase()) {
                            "programme" -> {
                                val ch = parser.getAttributeValue(null, "channel")
                                val start = parser.getAttributeValue(null, "start")
                                val stop = parser.getAttributeValue(null, "stop")
                                val chKey = ch?.trim()?.lowercase()

                                // An empty target set accepts every channel. Otherwise matching
                                // ignores case and surrounding whitespace. A programme without a
                                // channel attribute is skipped.
                                if (chKey == null || (normalizedTargets.isNotEmpty() && !normalizedTargets.contains(chKey))) {
                                    currentChannel = null
                                } else {
                                    // The key keeps the feed's original case, so map keys may
                                    // differ in case from the requested targets.
                                    currentChannel = ch!!.trim()
                                    currentStart = parseXmltvDate(start)
                                    currentStop = parseXmltvDate(stop)
                                }
                                // Cleared for every programme so a title or description never
                                // carries over from the previous entry.
                                currentTitle = null
                                currentDesc = null
                            }
                            "title" -> {
                                if (currentChannel != null) {
                                    // nextText consumes up to the closing tag, so the loop resumes
                                    // after it.
                                    currentTitle = parser.nextText()
                                }
                            }
                            "desc" -> {
                                if (currentChannel != null) {
                                    currentDesc = parser.nextText()
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "programme") {
                            // Emit program if channel is approved and it is not already finished
                            if (currentChannel != null && currentStop > nowSec) {
                                val key = currentChannel
                                val list = grouped.getOrPut(key) { mutableListOf() }
                                // Keeps the first maxPerChannel unfinished entries in document
                                // order. Later ones are dropped, not compared by start time.
                                if (list.size < maxPerChannel) {
                                    list.add(
                                        XtreamEpgListing(
                                            id = currentStart.toString(),
                                            epgId = key,
                                            title = currentTitle.orEmpty(),
                                            description = currentDesc.orEmpty(),
                                            start = currentStart.toString(),
                                            end = currentStop.toString()
                                        )
                                    )
                                    totalItems++
                                }
                            }
                            // Cleared so title or desc tags outside a programme are ignored.
                            currentChannel = null
                        }
                    }
                }
                event = parser.next()
            }
        } catch (_: Exception) {
            // Failures end parsing; the listings collected so far are returned
        } finally {
            try { stream?.close() } catch (_: Exception) {}
            try { conn?.disconnect() } catch (_: Exception) {}
            FirebaseKit.stopTrace(trace, totalItems)
        }

        // After a failure, whatever was grouped before the error is still returned.
        grouped
    }

    /**
     * Parses XMLTV date formats (YYYYMMDDHHMMSS or UNIX timestamp) to Unix Epoch seconds.
     */
    fun parseXmltvDate(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        val trimmed = s.trim()

        // Check if it's already a numeric timestamp
        val numericVal = trimmed.toLongOrNull()
        // The length cap keeps a 14-digit YYYYMMDDHHMMSS value from being read as epoch seconds.
        if (numericVal != null && trimmed.length <= 11) {
            return numericVal
        }

        // Parse standard XMLTV date: "YYYYMMDDHHMMSS" or "YYYYMMDDHHMMSS +0000"
        return try {
            // Removes the space before the offset so "YYYYMMDDHHMMSS +0300" matches the Z pattern.
            val cleanStr = trimmed.replace(" ", "")
            val format = if (cleanStr.contains("+") || cleanStr.contains("-")) {
                SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US)
            } else {
                // Without an offset, the time is read as UTC.
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
            }
            val date = format.parse(cleanStr)
            (date?.time ?: 0L) / 1000L
        } catch (_: Exception) {
            // A stop time of 0 is never after now, so a programme with an unparseable stop is
            // dropped.
            0L
        }
    }
}
