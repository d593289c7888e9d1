/*
 * Stores program reminders as one JSON list in private shared preferences, and backs each reminder
 * with an AlarmManager broadcast to ReminderBroadcastReceiver. Every read goes through
 * getAllReminders, which drops expired entries, so the next save also removes them from storage.
 * Scheduling and cancelling first rewrite the whole list and then set or clear the alarm. Both
 * sides match on the reminder id, whose hashCode is the PendingIntent request code. rescheduleAll
 * sets the alarms again from storage without changing the list.
 */
package com.brivetor.player.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brivetor.player.receiver.ReminderBroadcastReceiver

import java.lang.reflect.Type

object ReminderManager {

    private const val PREFS_NAME    = "iptv_reminders"
    private const val KEY_REMINDERS = "reminders_list"
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson rebuilds each list element as a
     * ProgramReminder.
     */
    private val type: Type = object : TypeToken<List<ProgramReminder>>() {}.type

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Queries ───────────────────────────────────────────────────────────────

    fun getAllReminders(context: Context): List<ProgramReminder> {
        val json = prefs(context).getString(KEY_REMINDERS, null) ?: return emptyList()
        // Malformed JSON and a null parse result both count as no reminders instead of throwing.
        val all = runCatching { gson.fromJson<List<ProgramReminder>>(json, type) }
            .getOrNull() ?: emptyList()
        // Sona ermiş kayıtları temizle (bitiş yoksa başlangıç + 1 saat)
        val nowSec = System.currentTimeMillis() / 1000
        // A reminder is kept while its stop time is in the future. With stopSec 0 it is kept until
        // one hour after its start. For example, with startSec 1000 and stopSec 0 it is kept at
        // now 4500 because 4600 > 4500, and dropped from now 4600 on.
        return all.filter { r ->
            r.stopSec > nowSec || (r.stopSec == 0L && r.startSec + 3600 > nowSec)
        }
    }

    fun isReminderSet(context: Context, id: String): Boolean =
        getAllReminders(context).any { it.id == id }

    /**
     * Builds the id as channelId, an underscore and startSec, so this lookup only matches
     * reminders created with that same id form.
     */
    fun isReminderSet(context: Context, channelId: String, startSec: Long): Boolean =
        isReminderSet(context, "${channelId}_${startSec}")

    // ── Set / Cancel ──────────────────────────────────────────────────────────

    fun scheduleReminder(context: Context, reminder: ProgramReminder): Boolean {
        val list = getAllReminders(context).toMutableList()
        // Removing any entry with an equal id first keeps the ids unique, so scheduling again
        // replaces the old entry.
        list.removeAll { it.id == reminder.id }
        list += reminder
        saveReminders(context, list)
        // The alarm is set after the save. It reuses the same request code and an equal intent, so
        // it replaces any earlier alarm for this id.
        scheduleAlarm(context, reminder)
        return true
    }

    fun cancelReminder(context: Context, reminderId: String) {
        val list = getAllReminders(context).filter { it.id != reminderId }
        saveReminders(context, list)
        cancelAlarm(context, reminderId)
    }

    /**
     * @return true → hatırlatıcı KURULDU, false → İPTAL EDİLDİ
     */
    fun toggleReminder(context: Context, reminder: ProgramReminder): Boolean {
        // Decides from the stored, unexpired list, so an expired reminder counts as not set and
        // gets scheduled again.
        return if (isReminderSet(context, reminder.id)) {
            cancelReminder(context, reminder.id)
            false
        } else {
            scheduleReminder(context, reminder)
            true
        }
    }

    /** Kayıtlı tüm hatırlatıcılar için alarmları yeniden kur. */
    fun rescheduleAll(context: Context) {
        // Only unexpired reminders are set again. Any that already started fire about one second
        // later because of the clamp in scheduleAlarm.
        getAllReminders(context).forEach { scheduleAlarm(context, it) }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun saveReminders(context: Context, list: List<ProgramReminder>) {
        prefs(context).edit().putString(KEY_REMINDERS, gson.toJson(list)).apply()
    }

    private fun scheduleAlarm(context: Context, reminder: ProgramReminder) {
        // Without an AlarmManager the reminder stays stored but gets no alarm.
        val am  = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The alarm fires five minutes before the start, but never earlier than one second from
        // now. For example, startSec 10_000 gives 9_700_000 ms, but if now is 9_800_000 the alarm
        // fires at 9_801_000.
        val now = System.currentTimeMillis()

        // Yayın başlamadan 5 dk önce bildir; geçmişte kalmışsa hemen bildir (+1s)
        val triggerMs = maxOf(
            reminder.startSec * 1000L - 5 * 60 * 1000L,
            now + 1_000L
        )

        // The extras are not part of intent matching. Only the action and the component have to
        // equal the ones in cancelAlarm for the cancel to find this PendingIntent.
        val intent = Intent(context, ReminderBroadcastReceiver::class.java).apply {
            action = "com.brivetor.player.ACTION_PROGRAM_REMINDER"
            putExtra("reminder_id",   reminder.id)
            putExtra("channel_id",    reminder.channelId)
            putExtra("channel_name",  reminder.channelName)
            putExtra("channel_logo",  reminder.channelLogo)
            putExtra("stream_url",    reminder.streamUrl)
            putExtra("program_title", reminder.programTitle)
            putExtra("start_sec",     reminder.startSec)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            reminder.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // If setAndAllowWhileIdle throws, a plain set is tried. If that also fails, the error is
        // swallowed and the reminder stays stored without an alarm.
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
        } catch (e: Exception) {
            try { am.set(AlarmManager.RTC_WAKEUP, triggerMs, pi) } catch (e: Exception) {}
        }
    }

    private fun cancelAlarm(context: Context, reminderId: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, ReminderBroadcastReceiver::class.java).apply {
            action = "com.brivetor.player.ACTION_PROGRAM_REMINDER"
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then there is
        // nothing to cancel.
        val pi = PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        am.cancel(pi)
        // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup no longer finds
        // it.
        pi.cancel()
    }
}
