/*
 * Hands a stream URL to another installed player app through a chooser dialog, returning silently
 * for a blank URL. Headers embedded in the URL are split off by UrlUtils.splitHeaders and passed
 * as an intent extra, with a MIME type guessed from the URL. If building or starting the chooser
 * throws, a bare ACTION_VIEW is tried, and a toast is shown when that also fails.
 */
package com.brivetor.player.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.brivetor.player.utils.UrlUtils

object ExternalPlayerManager {
    fun launch(context: Context, streamUrl: String, title: String? = null) {
        if (streamUrl.isBlank()) return
        val split = UrlUtils.splitHeaders(streamUrl)
        val url = split.first
        val headers = split.second

        try {
            val uri = Uri.parse(url)
            // This is a substring match, so a URL with .m3u8 followed by a query string still
            // counts as HLS; anything else falls back to a generic video type.
            val mimeType = when {
                url.contains(".m3u8", ignoreCase = true) -> "application/x-mpegURL"
                url.contains(".mpd", ignoreCase = true) -> "application/dash+xml"
                else -> "video/*"
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Needed because the context may not be an Activity, and Android requires a new
                // task to start activities from such contexts.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Pass headers as a flat String[] of key/value pairs under the 'headers' extra
                if (headers.isNotEmpty()) {
                    val headerArray = mutableListOf<String>()
                    // Pairs are flattened in iteration order, for example User-Agent=A and
                    // Referer=B become [User-Agent, A, Referer, B].
                    for ((key, value) in headers) {
                        headerArray.add(key)
                        headerArray.add(value)
                    }
                    putExtra("headers", headerArray.toTypedArray())
                }

                if (!title.isNullOrBlank()) {
                    putExtra("title", title)
                    putExtra(Intent.EXTRA_TITLE, title)
                }
            }

            // Let the user pick the external player
            val chooser = Intent.createChooser(intent, I18n.t(context, "open_with_external_player"))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Fallback for basic ACTION_VIEW without chooser
            try {
                // Drops the MIME type, headers and title, so the receiving app gets only the bare
                // URL.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (err: Exception) {
                Toast.makeText(context, I18n.t(context, "no_external_player_found"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
