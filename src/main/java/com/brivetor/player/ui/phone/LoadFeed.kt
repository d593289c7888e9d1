/*
 * Loads the current tab's categories and channels, using either the M3U path or the Xtream client
 * path as isM3u decides. Both paths pair the result of fetchCategories with channels built through
 * toChannel. The current tab picks which channel type is kept or requested.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.data.Channel
import com.brivetor.player.data.ChannelType
import com.brivetor.player.data.M3UParser
import com.brivetor.player.data.XtreamCategory
import com.brivetor.player.data.XtreamClient
import com.brivetor.player.ui.phone.PhoneBrowseActivity.TabType

internal suspend fun PhoneBrowseActivity.loadFeed(client: XtreamClient?): Pair<List<XtreamCategory>, List<Channel>> {
    return if (isM3u()) {
        // A failed M3U fetch becomes an empty list, so no channels are shown and nothing is
        // thrown.
        val entries = M3UParser.getItems(getM3uUrl()).getOrElse { emptyList() }
        val filterType = when (currentTab) {
            TabType.LIVE   -> ChannelType.LIVE
            TabType.MOVIES -> ChannelType.MOVIE
            TabType.SERIES -> ChannelType.SERIES
        }
        // Only entries whose detected type matches the tab are kept; for example, on MOVIES a LIVE
        // entry is dropped.
        val channels = entries.filter { M3UParser.detectType(it) == filterType }.map { toChannel(it, filterType) }
        Pair(fetchCategories(), channels)
    } else {
        // With no client nothing is fetched, not even categories.
        if (client == null) {
            Pair(emptyList(), emptyList())
        } else {
            val items = when (currentTab) {
                TabType.LIVE   -> client.getLiveStreams(null).map { toChannel(it, client, ChannelType.LIVE) }
                TabType.MOVIES -> client.getVodStreams(null).map { toChannel(it, client, ChannelType.MOVIE) }
                // Series use the single-argument toChannel, with no client or type passed.
                TabType.SERIES -> client.getSeries(null).map    { toChannel(it) }
            }
            Pair(fetchCategories(), items)
        }
    }
}
