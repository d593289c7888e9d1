/*
 * Loads a channel's guide on the IO dispatcher, trims it to the catch-up window and shows it in
 * the activity's list. Archive days come from the matching live stream, and an empty full guide
 * falls back to a ten-entry short guide.
 */
package com.brivetor.player.ui.phone

import androidx.recyclerview.widget.LinearLayoutManager
import com.brivetor.player.data.XtreamClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PhonePlayerActivity.fetchEpgForChannel(cid: String, api: XtreamClient) {
        try {
            val (days, rawList) = withContext(Dispatchers.IO) {
                val live = api.getLiveStreams(null).firstOrNull { it.streamIdString == cid }
                val d = live?.archiveDays() ?: 0
                val list = api.getFullEpg(cid).ifEmpty { api.getShortEpg(cid, 10) }
                d to list
            }
            // Drop the result if another channel was selected while loading.
            if (cid != channelId) return

            archiveDays = days
            val nowSec = System.currentTimeMillis() / 1000
            // With 3 archive days the window opens 259200 seconds ago; with none, only unfinished
            // programmes pass.
            val windowStart = if (days > 0) nowSec - days * 86400L else nowSec
            epgListings = rawList.filter {
                it.stopSec() == 0L || (it.stopSec() > windowStart && it.startSec() < nowSec + 86400L)
            }
            epgAdapter.submitList(epgListings)
            // Scroll the guide so the now-playing programme sits at the top.
            val nowIdx = epgListings.indexOfFirst { it.startSec() <= nowSec && nowSec < it.stopSec() }
            // Index 0 is already on top, and -1 means nothing is airing now.
            if (nowIdx > 0) {
                (rvEpgList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(nowIdx, 0)
            }
            showNowNext()
        } catch (e: CancellationException) {
            // Cancellation is rethrown; any other failure leaves the guide unchanged.
            throw e
        } catch (e: Exception) {
            return
        }
    }
