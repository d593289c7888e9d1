/*
 * Feeds RemoteMessage objects built from plain data bundles to RadaMessagingService and checks
 * what it emits. The tv_command and sync_playlists types become broadcasts limited to the app's
 * package. Messages with a title become notifications, whose tap opens either the given url or
 * PhoneMainActivity. Robolectric's shadows record the broadcasts and notifications for inspection.
 */
package com.brivetor.player.push

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadaMessagingServiceTest {

    /**
     * Builds a message whose data map is exactly the given pairs.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    @Test
    fun commandsBecomeBroadcastsAndTheRestNotifications() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(RadaMessagingService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        service.onMessageReceived(message("type" to "tv_command"))
        service.onMessageReceived(message("type" to "sync_playlists"))
        assertEquals(listOf(RadaMessagingService.ACTION_TV_COMMAND, RadaMessagingService.ACTION_SYNC_PLAYLISTS),
            shadowOf(app).broadcastIntents.map { it.action })
        // The broadcast names the app's package, so Android delivers it only to this app.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents[0].`package`)

        // Without a title nothing is shown.
        service.onMessageReceived(message("body" to "no title"))
        // The url is trimmed before it becomes the ACTION_VIEW data of the tap intent.
        service.onMessageReceived(message("title" to "Tonight", "body" to "Final at 9", "url" to " https://news.example/final "))
        // With no url, tapping the notification opens PhoneMainActivity.
        service.onMessageReceived(message("type" to "notification", "title" to "Hello", "body" to "Welcome"))
        val shown = notifications.allNotifications.associateBy { shadowOf(it).contentTitle.toString() }
        assertEquals(setOf("Tonight", "Hello"), shown.keys)
        val link = shadowOf(shown.getValue("Tonight").contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to "https://news.example/final", link.action to link.dataString)
        assertEquals("com.brivetor.player.ui.phone.PhoneMainActivity",
            shadowOf(shown.getValue("Hello").contentIntent).savedIntent.component!!.className)
    }
}
