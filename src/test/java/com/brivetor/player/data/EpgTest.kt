/*
 * Checks EpgManager in two ways. The first test works out which programme is on air for a clock
 * time and an EPG offset. The second builds the guide from an Xtream panel on a local server, with
 * a custom XMLTV taking precedence. That second test runs getAllEpg, loadChannelsWithEpg,
 * auto-update and the offline path in sequence against one playlist key. Each step relies on the
 * credentials, custom URL and caches left by the step before it.
 */
package com.brivetor.player.data

import android.content.Context
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgTest {

    private val server = MockWebServer()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Resets the stored offset and playlist so persisted preferences don't carry over into the
     * next test in the same application.
     */
    @After fun stop() {
        server.shutdown()
        EpgManager.setEpgOffsetHours(ctx, 0)
        PlaylistManager.clear(ctx)
    }

    @Test
    fun activeProgrammeFollowsTheClockAndTheOffset() {
        val now = 1_000_000L
        // With now = 1,000,000 the rows are A 999,400–1,000,000, B 1,000,000–1,000,600 and C
        // 1,000,600–1,001,200. At now, B has just started and is current with C next, while A,
        // stopping exactly at now, is no longer on air.
        val list = listOf("A", "B", "C").mapIndexed { i, t ->
            XtreamEpgListing(title = t, startTimestamp = "${now + (i - 1) * 600}", stopTimestamp = "${now + i * 600}")
        }
        val at = EpgManager.computeActivePrograms(list, now * 1000)
        assertEquals("B" to "C", at.currentProgram to at.nextProgram)
        // Nothing on air: the first title shows, with no next and no time.
        val after = EpgManager.computeActivePrograms(list, (now + 5000) * 1000)
        assertEquals(Triple("A", null, null), Triple(after.currentProgram, after.nextProgram, after.currentTimeStr))

        // The offset is clamped to 12 hours and shifts every programme.
        EpgManager.setEpgOffsetHours(ctx, 15)
        assertEquals(12, EpgManager.getEpgOffsetHours(ctx))
        // The clamped 12-hour offset adds 43,200 seconds, so B starts at 1,043,200. At now +
        // 43,199 the shifted A (1,042,600–1,043,200) is the one on air.
        assertEquals(now + 43_200, list[1].startSec())
        assertEquals("A", EpgManager.computeActivePrograms(list, (now + 43_199) * 1000).currentProgram)
    }

    @Test
    fun guideMergesCustomXmltvOverThePanelAndAutoUpdateRebuildsItsCache() = runBlocking {
        val now = System.currentTimeMillis() / 1000
        fun row(sid: String, title: String, from: Long, to: Long) =
            """{"stream_id":"$sid","title":"${Base64.getEncoder().encodeToString(title.toByteArray())}","start_timestamp":"$from","stop_timestamp":"$to"}"""
        // Channel 1 has one finished row and one current row. Channel 2 has five back-to-back
        // ten-minute rows starting a minute ago, all unfinished, so only the cap of four can drop
        // P4.
        val rows = listOf(row("1", "Old", now - 7200, now - 3600), row("1", "Panel", now - 60, now + 60)) +
            (0..4).map { row("2", "P$it", now - 60 + it * 600, now + 540 + it * 600) }
        server.dispatcher = object : Dispatcher() {
            // Routes by path and action: the custom guide, the live stream list, and the panel's
            // EPG table for any other request.
            override fun dispatch(request: RecordedRequest) = if (request.path!!.startsWith("/guide.xml"))
                MockResponse().setBody("""<tv><programme channel="one.tv" start="${now - 60}" stop="${now + 60}"><title>Custom</title></programme></tv>""")
            else if (request.requestUrl!!.queryParameter("action") == "get_live_streams")
                MockResponse().setBody("""[{"stream_id":1,"name":"One","epg_channel_id":"one.tv"}]""")
            else MockResponse().setBody("""{"epg_listings":[${rows.joinToString(",")}]}""")
        }
        val url = server.url("/").toString().trimEnd('/')
        PlaylistManager.saveMobileCredentials(ctx, "xtream", url, "u", "p")
        val key = PlaylistManager.keyOf(PlaylistManager.activePlaylist(ctx)!!)
        EpgManager.setCustomXmltvUrl(ctx, key, "$url/guide.xml")
        val client = PlaylistManager.getXtreamClient(ctx)!!

        // The panel's table keeps unfinished programmes only, at most four a channel, titles decoded.
        val all = client.getAllEpg()
        assertEquals(listOf("Panel"), all.getValue("1").map { it.title })
        assertEquals(listOf("P0", "P1", "P2", "P3"), all.getValue("2").map { it.title })

        val streams = listOf(XtreamStream(1, "One", epgChannelId = "one.tv"), XtreamStream(2, "Two"), XtreamStream(3, "Three"))
        val epg = EpgManager(ctx, key)
        val items = epg.loadChannelsWithEpg(client, streams)
        // Channel One takes the custom XMLTV title over the panel's row, Two keeps its panel row,
        // and Three has no rows and gets the placeholder.
        assertEquals(listOf("Custom", "P0", "No programme information"), items.map { it.currentProgram })
        assertEquals("$url/live/u/p/1.ts", items[0].url)
        assertEquals(3, epg.getCachedChannels()!!.size)

        // Auto-update works on the same playlist namespace: it rebuilds the guide's cache from the
        // custom XMLTV for the panel's live channels.
        AutoUpdateManager.performAutoUpdateIfNeeded(ctx, force = true)
        // The cache now holds only channel One, the single stream the mocked live list returns.
        assertEquals(listOf("Custom"), epg.getCachedChannels()!!.map { it.currentProgram })

        // With the EPG out of reach every channel shows the placeholder, and nothing is cached.
        EpgManager.setCustomXmltvUrl(ctx, key, null)
        epg.clearCache()
        client.clearCache()
        server.shutdown()
        // With the server shut down every request fails, and clearing both caches first keeps
        // earlier results from being served from memory.
        assertEquals(3, epg.loadChannelsWithEpg(client, streams).count { it.listings.isEmpty() })
        assertNull(epg.getCachedChannels())
    }
}
