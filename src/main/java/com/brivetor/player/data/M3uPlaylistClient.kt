package com.brivetor.player.data

import android.content.Context

/** Checks an M3U playlist URL the way XtreamClient checks a panel: it must download and hold channels. */
class M3uPlaylistClient(private val context: Context, private val url: String) {
    suspend fun authenticate(): Result<Boolean> = M3UParser.getItems(url, forceRefresh = true).mapCatching { items ->
        if (items.isEmpty()) throw IllegalStateException(I18n.t(context, "m3u_no_channels"))
        true
    }
}
