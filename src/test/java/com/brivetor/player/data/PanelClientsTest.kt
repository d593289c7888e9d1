/*
 * Runs XtreamClient, M3UParser, M3uPlaylistClient and XmltvParser against a MockWebServer whose
 * answer is chosen per request by serve. Each test installs its routing before making calls, and
 * stop shuts the server down afterwards, so any request after a shutdown cannot connect.
 */
package com.brivetor.player.data

import android.content.Context
import com.brivetor.player.utils.UrlUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Panel, M3U and XMLTV clients against a local HTTP server: the rules and error paths. */
@RunWith(RobolectricTestRunner::class)
class PanelClientsTest {

    private val server = MockWebServer()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @After fun stop() = server.shutdown()

    /**
     * Replaces the dispatcher, so the latest serve call decides every later answer.
     */
    private fun serve(route: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
    }

    /**
     * Base URL without its trailing slash, so appended paths such as "/full.m3u" don't get a
     * double slash.
     */
    private fun url() = server.url("/").toString().trimEnd('/')

    @Test
    fun xtreamLoginFollowsThePasswordAndAccountState() = runBlocking {
        serve { r ->
            val u = r.requestUrl!!
            // Only password "right" authenticates, and username "old" gets an Expired status. A
            // request without an action is the login and gets user_info.
            val ok = u.queryParameter("password") == "right"
            when (u.queryParameter("action")) {
                null -> MockResponse().setBody(
                    """{"user_info":{"auth":${if (ok) 1 else 0},"status":"${if (u.queryParameter("username") == "old") "Expired" else "Active"}"}}""")
                "get_live_streams" -> MockResponse().setBody(
                    """[{"stream_id":101,"name":"News","tv_archive":1,"tv_archive_duration":"3"},{"stream_id":"102","name":"Kids"}]""")
                else -> MockResponse().setBody("""{"info":{"name":"Show"},"episodes":[]}""")
            }
        }
        // A wrong password's answer is not replayed once the password is corrected.
        assertTrue(XtreamClient(ctx, url(), "u", "wrong").authenticate().isFailure)
        val client = XtreamClient(ctx, url(), "u", "right")
        assertTrue(client.authenticate().isSuccess)
        // Auth is 1 here, yet the test expects the Expired status to fail the login and to appear
        // in the error message.
        assertTrue(XtreamClient(ctx, url(), "old", "right").authenticate().exceptionOrNull()!!.message!!.contains("Expired"))
        // An https panel that fails is not asked again over plain http.
        assertTrue(XtreamClient(ctx, url().replace("http:", "https:"), "u", "right").authenticate().isFailure)

        val live = client.getLiveStreams()
        // One stream_id arrives as a number and one as a string, and both read as strings. Archive
        // days come from tv_archive_duration "3", or 0 when the stream has no archive fields.
        assertEquals(listOf("101", "102"), live.map { it.streamIdString })
        assertEquals(listOf(3, 0), live.map { it.archiveDays() })
        assertEquals("${url()}/live/u/right/101.ts", client.buildStreamUrl("101"))
        // A panel sending "episodes": [] gives a series without seasons.
        assertEquals(emptyList<SeriesSeasonBundle>(), client.getSeriesDetail("7")!!.seasons)

        // Kept before shutdown so a client can still aim at the closed port, where login must
        // fail.
        val gone = url()
        server.shutdown()
        assertTrue(XtreamClient(ctx, gone, "u", "right2").authenticate().isFailure)
    }

    @Test
    fun m3uParsingKeepsAttributesHeadersAndTypes() = runBlocking {
        val items = M3UParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="n1" tvg-logo="http://l/n.png" group-title="News",News, One
            #EXTVLCOPT:http-user-agent=Box/1.0
            http://h/live/u/p/1.ts
            #EXTINF:-1,Doctor S01E02
            http://h/x/2
            #EXTINF:-1 group-title="Films",Film
            http://h/f.mp4
            """.trimIndent()
        )
        // Entries without tvg-id still get ids, "2" and "3" here.
        assertEquals(listOf("n1", "2", "3"), items.map { it.id })
        // Only the text after the comma that ends the attributes is the name, so the comma inside
        // "News, One" stays.
        assertEquals("News, One", items[0].name)
        // An entry without group-title lands in the default group "Genel".
        assertEquals("Genel", items[1].group)
        // The EXTVLCOPT user agent is carried inside the URL, and splitHeaders separates it back
        // out as a User-Agent header.
        assertEquals("http://h/live/u/p/1.ts" to mapOf("User-Agent" to "Box/1.0"), UrlUtils.splitHeaders(items[0].url))
        // Expected types follow the shown cues: the /live/ path, the S01E02 name, and the .mp4
        // file in Films.
        assertEquals(listOf(ChannelType.LIVE, ChannelType.SERIES, ChannelType.MOVIE), items.map { M3UParser.detectType(it) })

        serve { r ->
            when (r.path) {
                "/full.m3u" -> MockResponse().setBody("#EXTM3U\n#EXTINF:-1,A\nhttp://h/a.ts\n")
                "/empty.m3u" -> MockResponse().setBody("#EXTM3U\n")
                else -> MockResponse().setResponseCode(404)
            }
        }
        assertTrue(M3uPlaylistClient(ctx, "${url()}/full.m3u").authenticate().getOrThrow())
        // A list that loads but holds no entries fails with this message, and a 404 fails too.
        assertEquals("The playlist holds no channels",
            M3uPlaylistClient(ctx, "${url()}/empty.m3u").authenticate().exceptionOrNull()!!.message)
        assertTrue(M3uPlaylistClient(ctx, "${url()}/gone.m3u").authenticate().isFailure)
        // An https list that fails is not fetched again over plain http.
        assertTrue(M3UParser.fetch("${url().replace("http:", "https:")}/full.m3u").isFailure)
    }

    @Test
    fun xmltvKeepsUnfinishedProgrammesPerChannelInUtc() = runBlocking {
        // Times are written with a non-UTC zone offset, so start can equal now - 600 only if the
        // parser converts them to epoch seconds.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("Europe/Istanbul") }
        val now = System.currentTimeMillis() / 1000
        fun prog(ch: String, from: Long, to: Long, title: String) =
            """<programme channel="$ch" start="${fmt.format(Date(from * 1000))}" stop="${fmt.format(Date(to * 1000))}"><title>$title</title></programme>"""
        val xml = "<tv>" + prog("A.tv", now - 7200, now - 3600, "Done") + prog("A.tv", now - 600, now + 600, "Now") +
            prog("A.tv", now + 600, now + 1200, "Next") + prog("A.tv", now + 1200, now + 1800, "Later") +
            prog("B.tv", now, now + 60, "Other") + "</tv>"
        // The guide is gzip-compressed and served under a .gz path, so parseFromUrl has to unpack
        // it.
        val gz = Buffer().apply { java.util.zip.GZIPOutputStream(outputStream()).use { it.write(xml.toByteArray()) } }
        serve { MockResponse().setBody(gz) }

        // "a.TV" matches "A.tv" ignoring case, and B.tv is not wanted. Done is dropped as
        // finished, and maxPerChannel = 2 cuts Later, leaving Now and Next. The key keeps the
        // file's spelling.
        val epg = XmltvParser.parseFromUrl("${url()}/guide.xml.gz", setOf("a.TV"), maxPerChannel = 2)
        assertEquals(setOf("A.tv"), epg.keys)
        assertEquals(listOf("Now", "Next"), epg.getValue("A.tv").map { it.title })
        assertEquals((now - 600).toString(), epg.getValue("A.tv")[0].start)
        assertEquals(now + 600, epg.getValue("A.tv")[0].stopSec())
    }
}
