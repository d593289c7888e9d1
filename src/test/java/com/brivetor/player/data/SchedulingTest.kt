/*
 * Drives ReminderManager, AutoUpdateManager and SeriesFollow through Robolectric's alarm,
 * notification and job-scheduler shadows. Reminders are armed as alarms, re-armed by the boot
 * broadcast, and delivered by handing the alarm's saved intent to ReminderBroadcastReceiver.
 * Auto-update is steered through its stored last-run timestamp. Series follow is checked against a
 * local panel that returns one episode beyond the known baseline.
 */
package com.brivetor.player.data

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import com.brivetor.player.receiver.ReminderBroadcastReceiver
import com.brivetor.player.ui.phone.PhonePlayerActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reminders, auto-update and series follow: the jobs that run later, on their own. */
@RunWith(RobolectricTestRunner::class)
class SchedulingTest {

    private val ctx: Application get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    /**
     * Clears saved playlists so later tests start without credentials.
     */
    @After fun stop() {
        server.shutdown()
        PlaylistManager.clear(ctx)
    }

    private fun reminder(id: String, startSec: Long) =
        ProgramReminder(id, "c1", "News", null, "http://h/live/u/p/1.ts", "Bulletin", startSec, startSec + 1800)

    @Test
    fun remindersArmAlarmsThatPostTheNotification() {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val alarms = shadowOf(am)
        val start = System.currentTimeMillis() / 1000 + 3600
        assertTrue(ReminderManager.toggleReminder(ctx, reminder("c1_$start", start)))
        // The alarm fires five minutes early: 300,000 ms before start × 1000.
        assertEquals(start * 1000 - 300_000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        // Toggling the same id again removes the reminder and cancels its alarm.
        assertFalse(ReminderManager.toggleReminder(ctx, reminder("c1_$start", start)))
        assertNull(alarms.peekNextScheduledAlarm())

        // A programme that has begun is announced at once, and again after a reboot.
        val now = System.currentTimeMillis()
        ReminderManager.scheduleReminder(ctx, reminder("late", now / 1000 - 60))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // A start a minute in the past triggers within five seconds of now rather than at a past
        // time.
        assertTrue(alarm.triggerAtMs - now in 0..5_000)
        am.cancel(alarm.operation)
        // The alarm is cancelled by hand first, so the next alarm found can only come from the
        // boot broadcast re-arming the stored reminder.
        ReminderBroadcastReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val rearmed = alarms.peekNextScheduledAlarm()!!

        // Passing the PendingIntent's saved intent to the receiver stands in for the alarm going
        // off, without moving the clock.
        ReminderBroadcastReceiver().onReceive(ctx, shadowOf(rearmed.operation).savedIntent)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bulletin starts soon on News", shadowOf(n).contentText)
        // Tapping the notification opens the phone player with the reminder's stream URL.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(PhonePlayerActivity::class.java.name, open.component!!.className)
        assertEquals("http://h/live/u/p/1.ts", open.getStringExtra("stream_url"))
        // Ended programmes are not kept.
        ReminderManager.scheduleReminder(ctx, reminder("old", start - 9000))
        assertFalse(ReminderManager.isReminderSet(ctx, "old"))
    }

    @Test
    fun autoUpdateRunsWhenItsIntervalHasPassed() = runBlocking {
        AutoUpdateManager.setInterval(ctx, AutoUpdateInterval.MANUAL)
        assertFalse(AutoUpdateManager.shouldUpdate(ctx))
        AutoUpdateManager.setInterval(ctx, AutoUpdateInterval.ON_LAUNCH)
        assertTrue(AutoUpdateManager.shouldUpdate(ctx))
        assertEquals(AutoUpdateInterval.HOURS_24, AutoUpdateInterval.fromId("weekly"))

        AutoUpdateManager.setInterval(ctx, AutoUpdateInterval.HOURS_12)
        // Without a playlist nothing runs and nothing is recorded.
        AutoUpdateManager.performAutoUpdateIfNeeded(ctx)
        // 0 reads as never run.
        assertEquals(0L, AutoUpdateManager.getLastUpdateTimestamp(ctx))
        PlaylistManager.saveMobileM3u(ctx, "http://lists.example/a.m3u")
        AutoUpdateManager.performAutoUpdateIfNeeded(ctx)
        // A run with a playlist records its time, so the 12-hour interval now says no.
        assertFalse(AutoUpdateManager.shouldUpdate(ctx))
        // Moves the stored time back 13 hours, past the 12-hour interval. commit writes
        // synchronously before shouldUpdate reads it.
        ctx.getSharedPreferences("iptv_auto_update", 0).edit()
            .putLong("last_update_timestamp", System.currentTimeMillis() - 13 * 3_600_000L).commit()
        assertTrue(AutoUpdateManager.shouldUpdate(ctx))
    }

    @Test
    fun followedSeriesNotifiesNewEpisodesOnce() = runBlocking {
        fun ep(n: Int) = """{"id":"${90 + n}","episode_num":$n,"title":"E$n"}"""
        // Episode ids are 90 + n, so the panel lists 91, 92 and 93. The baseline knows 91 and 92,
        // leaving episode 3 as the one new episode.
        server.enqueue(MockResponse().setBody("""{"info":{"name":"Show"},"episodes":{"1":[${ep(1)},${ep(2)},${ep(3)}]}}"""))
        PlaylistManager.saveMobileCredentials(ctx, "xtream", server.url("/").toString(), "u", "p")
        // Granted so the notification can be posted under the runtime permission.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val known = SeriesDetail("9", "Show", seasons = listOf(SeriesSeasonBundle(1, "S1", listOf(XtreamEpisode(91, 1), XtreamEpisode(92, 2)))))

        assertTrue(SeriesFollow.toggle(ctx, known))
        // Following a series schedules a job with id 4201.
        assertNotNull(ctx.getSystemService(JobScheduler::class.java).getPendingJob(4201))
        assertEquals(1, SeriesFollow.check(ctx))
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("1 new episode(s) S1E3", shadowOf(n).contentText)
        // The baseline follows the panel, so the same episodes don't notify twice.
        assertEquals(0, SeriesFollow.check(ctx))
        // Toggling again unfollows the series, after which a check reports nothing.
        assertFalse(SeriesFollow.toggle(ctx, known))
        assertEquals(0, SeriesFollow.check(ctx))
    }
}
