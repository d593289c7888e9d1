/*
 * Runs the app's account API, Xtream client, M3U and XMLTV parsers and remote config against one
 * shared set of local servers, started once for the whole class by the companion object. Each test
 * signs in with two different users' credentials and checks that each sees only its own data, so
 * the assertions depend on the fixed contents those servers serve. The servers are started, and
 * pointApp is called, before any test runs, and they are stopped only after the last one.
 */
package com.brivetor.player.data

import android.content.Context
import com.brivetor.player.firebase.RemoteConfigManager
import com.brivetor.stubs.StandInServers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own server clients against the stand-in servers (stubs/servers), two users each. */
@RunWith(RobolectricTestRunner::class)
class ServerClientsTest {

    companion object {
        private lateinit var servers: StandInServers

        @BeforeClass @JvmStatic
        fun start() {
            servers = StandInServers.start(0, 0, 0)
            // This runs once before any test, so every test in the class shares the same servers
            // and whatever state they hold.
            servers.pointApp()
        }

        @AfterClass @JvmStatic
        fun stop() = servers.stop()
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This is read through a getter, so it reflects the servers from the companion. Reading it
     * before start would throw, because servers is an uninitialised lateinit.
     */
    private val panel get() = servers.panelUrl()

    @Test
    fun accountsSignInToTheirOwnPlaylistsAndLicenceIsRefused() {
        val api = ApiService()
        val alice = api.accountLogin("alice@example.com", "alicepass").getOrThrow()
        val bob = api.accountLogin("bob@example.com", "bobpass").getOrThrow()
        assertEquals(listOf("Alice Xtream"), api.accountPlaylists(alice.accessToken).getOrThrow().map { it.name })
        assertEquals(listOf("Bob M3U"), api.accountPlaylists(bob.accessToken).getOrThrow().map { it.name })
        // Alice's email with Bob's password must fail with InvalidCredentialsException
        // specifically, not with just any failure.
        assertTrue(api.accountLogin("alice@example.com", "bobpass").exceptionOrNull() is InvalidCredentialsException)
        assertFalse(api.registerPhoneDevice(alice.accessToken, "phone-1", "Robolectric", null)!!.premium)
        // startStream suspends, hence the runBlocking. With these arbitrary ids the result must be
        // a LicenseRevokedException failure.
        assertTrue(runBlocking { api.startStream("mac", "duid", "token", "101") }.exceptionOrNull() is LicenseRevokedException)
    }

    @Test
    fun xtreamUsersSeeTheirOwnBouquet() = runBlocking {
        val alice = XtreamClient(ctx, panel, "alice", "alice123")
        val bob = XtreamClient(ctx, panel, "bob", "bob456")
        assertTrue(alice.authenticate().isSuccess)
        assertEquals(5, alice.getLiveStreams().size)
        assertEquals(listOf("News One", "World Report"), bob.getLiveStreams().map { it.name })
        // Series 301 is expected to have two seasons, holding two episodes and one episode, in
        // that order.
        assertEquals(listOf(2, 1), alice.getSeriesDetail("301")!!.seasons.map { it.episodes.size })
        // Titles arrive base64-encoded and are decoded by the client.
        assertTrue(alice.getShortEpg("101", 2).all { it.title in setOf("Morning Bulletin", "Business Hour", "Debate") })
        // Bob's username with Alice's password is refused, so the panel checks the pair rather
        // than each value on its own.
        assertTrue(XtreamClient(ctx, panel, "bob", "alice123").authenticate().isFailure)
    }

    @Test
    fun m3uPlaylistAndXmltvCarryTheUsersChannels() = runBlocking {
        val url = "$panel/get.php?username=bob&password=bob456&type=m3u_plus&output=ts"
        val items = M3UParser.fetch(url).getOrThrow()
        assertEquals(listOf("News One", "World Report"), M3UParser.filterByType(items, ChannelType.LIVE).map { it.name })
        // The same list also carries three series entries, which filterByType keeps apart from the
        // two live ones.
        assertEquals(3, M3UParser.filterByType(items, ChannelType.SERIES).size)
        assertEquals(Triple(panel, "bob", "bob456"), M3UParser.parseXtreamFromM3uUrl(url))
        // Only ids in the requested set can appear. Because kids.club is not in Bob's guide, it
        // leaves no key at all.
        val epg = XmltvParser.parseFromUrl("$panel/xmltv.php?username=bob&password=bob456", setOf("news.one", "kids.club"))
        assertEquals(setOf("news.one"), epg.keys)
    }

    @Test
    fun remoteConfigComesFromTheConfigServer() {
        val done = CountDownLatch(1)
        RemoteConfigManager.refreshAsync(ctx) { done.countDown() }
        // The callback fires asynchronously. The latch bounds the wait at 20 seconds, so the test
        // fails rather than hangs.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertEquals(300_000L, RemoteConfigManager.phoneInterstitialGapMs(ctx))
    }
}
