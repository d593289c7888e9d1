/*
 * Posts a reminder notification from the extras of a reminder broadcast, or on a boot broadcast
 * hands everything to ReminderManager and stops. The reminder id is the one required extra, and
 * its hash ties the pieces together: it is the request code of the tap PendingIntent and the id of
 * the posted notification. The notification channel is registered on every reminder before
 * posting, so no separate setup call has to run first.
 */
package com.brivetor.player.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.brivetor.player.R
import com.brivetor.player.data.I18n
import com.brivetor.player.data.ReminderManager
import com.brivetor.player.ui.phone.PhonePlayerActivity

// ──────────────────────────────────────────────────────────────────────
// Receiver: shows a program reminder notification that launches
// PhonePlayerActivity for the channel; re-schedules reminders after boot.
// ──────────────────────────────────────────────────────────────────────

class ReminderBroadcastReceiver : BroadcastReceiver() {

    /**
     * The extra keys are the names read from the incoming reminder intent, so any code that
     * schedules a reminder must put its values under these same names.
     */
    companion object {
        /**
         * This is the Android notification channel id, which is unrelated to the TV channel id
         * carried in EXTRA_CHANNEL_ID.
         */
        const val CHANNEL_ID       = "program_reminders"
        const val EXTRA_ID           = "reminder_id"
        const val EXTRA_CHANNEL_ID   = "channel_id"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        const val EXTRA_STREAM_URL   = "stream_url"
        const val EXTRA_PROGRAM_TITLE= "program_title"
        const val EXTRA_START_SEC    = "start_sec"
        const val EXTRA_CHANNEL_LOGO = "channel_logo"
        const val ACTION_REMINDER    = "com.brivetor.player.ACTION_PROGRAM_REMINDER"
    }

    override fun onReceive(context: Context, intent: Intent) {

        // ── Re-schedule all reminders after device reboot ───────────
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Returning here means a boot broadcast never posts a notification itself.
            ReminderManager.rescheduleAll(context)
            return
        }

        // Any other action, including a missing one, is ignored.
        if (intent.action != ACTION_REMINDER) return

        // Without a reminder id nothing is shown, because its hashCode keys both the PendingIntent
        // and the notification; the other extras fall back to empty strings.
        val reminderId  = intent.getStringExtra(EXTRA_ID)            ?: return
        val channelId   = intent.getStringExtra(EXTRA_CHANNEL_ID)    ?: ""
        val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME)  ?: ""
        val streamUrl   = intent.getStringExtra(EXTRA_STREAM_URL)    ?: ""
        val progTitle   = intent.getStringExtra(EXTRA_PROGRAM_TITLE) ?: ""
        // If the notification service cannot be obtained, the reminder is dropped silently.
        val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager ?: return

        // ── Create notification channel (API 26+) ───────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the importance the user chose,
            // so repeating this on each reminder is harmless.
            val ch = NotificationChannel(
                CHANNEL_ID,
                I18n.t(context, "program_reminders"),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = I18n.t(context, "program_reminders_desc")
                enableVibration(true)
            }
            notifManager.createNotificationChannel(ch)
        }

        // ── Build pending intent to open PhonePlayerActivity ────────
        val playIntent = Intent(context, PhonePlayerActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP reuses an
            // existing PhonePlayerActivity in the task and removes activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("channel_id",   channelId)
            putExtra("channel_name", channelName)
            putExtra("stream_url",   streamUrl)
            // The target is always opened as a live stream with a "ts" container, whatever channel
            // the reminder names.
            putExtra("channel_type", "LIVE")
            putExtra("container_ext","ts")
        }
        // UPDATE_CURRENT swaps in the newest extras when a PendingIntent with the same request
        // code exists; IMMUTABLE is required on API 31 and newer.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            context,
            reminderId.hashCode(),
            playIntent,
            piFlags
        )

        // ── Post notification ────────────────────────────────────────
        val notifTitle = I18n.t(context, "reminder_notif_title")
        // The "{title}" and "{channel}" placeholders in the template are replaced, and a template
        // without them is left unchanged.
        val notifBody  = I18n.t(context, "reminder_notif_body")
            .replace("{title}",   progTitle)
            .replace("{channel}", channelName)

        // Below API 26 the channel id is ignored and PRIORITY_HIGH decides how prominently the
        // notification appears.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tv)
            .setContentTitle(notifTitle)
            .setContentText(notifBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notifBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // A repeated broadcast for the same reminder replaces the earlier notification instead of
        // adding a second one.
        notifManager.notify(reminderId.hashCode(), notification)
    }
}
