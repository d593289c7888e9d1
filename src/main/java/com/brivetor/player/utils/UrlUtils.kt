package com.brivetor.player.utils

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Stateless helpers for rewriting stream URLs.
 */
object UrlUtils {

    /**
     * Swaps the final path extension for [newExt], appending one when the last
     * path segment has none, and keeps any `?query` intact.
     */
    fun replaceExtension(url: String, newExt: String): String {
        // Only the text before the first '?' is searched, so a dot in the query never counts:
        // "a/b.m3u8?x=1.2" with "ts" gives "a/b.ts?x=1.2".
        val queryStart = url.indexOf('?')
        val path = if (queryStart >= 0) url.substring(0, queryStart) else url
        val tail = if (queryStart >= 0) url.substring(queryStart) else ""
        val lastSlash = path.lastIndexOf('/')
        val lastDot = path.lastIndexOf('.')
        val base = if (lastDot > lastSlash) path.substring(0, lastDot) else path
        return "$base.$newExt$tail"
    }

    /**
     * Rewrites an Xtream `/live/` HLS URL to the `.ts` rendition of the same
     * channel for VLC; anything else is returned unchanged.
     */
    fun vlcLiveUrl(url: String): String =
        if (url.contains("/live/") && url.substringBefore('?').endsWith(".m3u8")) {
            replaceExtension(url, "ts")
        } else {
            url
        }

    /**
     * Splits a `url|Key=value&...` string into the media URL and its URL-decoded
     * request headers.
     */
    fun splitHeaders(url: String): Pair<String, Map<String, String>> {
        // Only the first '|' splits, so any later '|' stays inside the header text.
        val pipe = url.indexOf('|')
        if (pipe < 0) return url to emptyMap()
        val headers = url.substring(pipe + 1)
            .split('&')
            .mapNotNull { param ->
                val key = param.substringBefore('=', "").trim()
                // Entries with no '=' or a blank key are dropped. With duplicate keys, the last
                // one wins in toMap.
                if (key.isEmpty()) return@mapNotNull null
                // Only the first '=' splits, so "a=b=c" yields key "a" and value "b=c".
                val value = URLDecoder.decode(param.substringAfter('='), "UTF-8")
                key to value
            }
            .toMap()
        return url.substring(0, pipe) to headers
    }

    /**
     * Appends the non-blank `User-Agent` / `Referer` values, URL-encoded, as a
     * `|key=value&...` suffix. With neither the URL is returned unchanged.
     */
    fun withHeaders(url: String, userAgent: String?, referer: String?): String {
        val fields = listOfNotNull(
            userAgent?.takeIf { it.isNotBlank() }?.let { "User-Agent=${URLEncoder.encode(it, "UTF-8")}" },
            referer?.takeIf { it.isNotBlank() }?.let { "Referer=${URLEncoder.encode(it, "UTF-8")}" },
        )
        // With no headers, no '|' is added, so splitHeaders gives back this URL and an empty map.
        return if (fields.isEmpty()) url else "$url|${fields.joinToString("&")}"
    }
}
