/*
 * Keeps a per-playlist map of followed Xtream series in private preferences and posts a
 * notification when a series' episode total grows past the stored baseline. Each entry holds that
 * baseline and its own reminder switch. Every read and write goes through the active playlist's
 * namespace key, so with no active playlist reads return an empty map and writes are dropped.
 * Following a series writes an entry, schedules a persisted 12-hour job for SeriesCheckJob and
 * asks AccountSync to sync soon. A global switch in iptv_prefs gates both scheduling and
 * notifying, and check compares a snapshot against fresh details and then rereads before saving
 * new baselines.
 */
package com.brivetor.player.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.brivetor.player.R
import com.brivetor.player.ui.phone.PhoneSeriesDetailActivity

/**
 * 系列更新提醒（Xtream）：关注后定时查新集、有新集即弹通知。
 *
 * 关注清单按【当前播放列表】分命名空间（见 PlaylistManager.keyOf），切换列表时只看到该列表
 * 自己关注的系列。
 *
 * 新集判定：【按当前集数对比】——detail.totalEpisodes 大于记录的 episodes，即有新集。
 */
object SeriesFollow {

    /** 关注的系列快照：集数基线、名字、封面。
     *  on 是这条关注自己的提醒开关 */
    data class Entry(val id: String, val name: String, val cover: String?, val episodes: Int, val on: Boolean, val updatedAt: Long = 0)

    private val gson = Gson()
    /**
     * The type token lets Gson rebuild Entry values instead of generic maps.
     */
    private val type = object : TypeToken<Map<String, Entry>>() {}.type
    private const val PREF_ENABLED = "notif_new_episodes"   // 通知总开关（iptv_prefs）
    /**
     * This fixed id lets schedule detect an already pending job and lets setEnabled cancel it.
     */
    private const val JOB_ID = 4201
    private const val CHANNEL = "new_episodes"
    /** 每轮最多查多少部系列 */
    private const val MAX_CHECK = 50

    /**
     * Each playlist's follows are stored as one JSON string under that playlist's key in this
     * file.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("iptv_series_follow", Context.MODE_PRIVATE)

    /** 当前播放列表的命名空间 key；没有活动列表则全局不生效 */
    private fun key(context: Context): String? =
        PlaylistManager.activePlaylist(context)?.let { PlaylistManager.keyOf(it) }

    private fun read(context: Context): MutableMap<String, Entry> {
        val k = key(context) ?: return mutableMapOf()
        return try {
            // A missing string makes fromJson return null, and malformed JSON is caught below, so
            // both cases give an empty map.
            gson.fromJson<Map<String, Entry>>(prefs(context).getString(k, null), type)?.toMutableMap() ?: mutableMapOf()
        } catch (_: Throwable) {
            mutableMapOf()
        }
    }

    private fun write(context: Context, map: Map<String, Entry>) {
        val k = key(context) ?: return
        prefs(context).edit().putString(k, gson.toJson(map)).apply()
    }

    /**
     * An entry that exists but has on=false counts as not followed, so toggle switches it back on.
     */
    fun isFollowing(context: Context, id: String): Boolean = read(context)[id]?.on == true

    /** 切换关注：开=记录总集数+开提醒+排后台任务；关=记录保留但关掉提醒 */
    fun toggle(context: Context, detail: SeriesDetail): Boolean {
        val follow = !isFollowing(context, detail.id)
        set(context, detail, follow)
        return follow
    }

    /** 看进详情页时自动关注一次（幂等，已有记录则不动） */
    fun auto(context: Context, detail: SeriesDetail) {
        // This checks only whether the entry exists, not its on flag, so a follow the user
        // switched off stays off when the page is opened again.
        if (read(context).containsKey(detail.id)) return
        set(context, detail, on = true)
    }

    /** 写一条关注记录：episodes=当前集数，用于之后比对新集 */
    private fun set(context: Context, detail: SeriesDetail, on: Boolean) {
        val map = read(context)
        // Any existing entry is overwritten, so the baseline resets to the current total and
        // updatedAt becomes now, which later wins import comparisons.
        map[detail.id] = Entry(detail.id, detail.name, detail.cover, detail.totalEpisodes, on, System.currentTimeMillis())
        write(context, map)
        // Turning an entry off does not cancel the job; the entry is just skipped by check.
        if (on) schedule(context)
        AccountSync.librarySoon(context)
    }

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getBoolean(PREF_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit().putBoolean(PREF_ENABLED, on).apply()
        // Turning the switch on schedules the job only if some entry has reminders on, while
        // turning it off cancels the pending job.
        if (on) ensureScheduled(context) else {
            context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        }
    }

    /** 有开着提醒的关注项时，确保后台任务已排上 */
    fun ensureScheduled(context: Context) {
        if (read(context).values.any { it.on }) schedule(context)
    }

    /** 把当前播放列表的关注记录导出为 JSON（备份用） */
    fun export(context: Context): JsonObject = gson.toJsonTree(read(context)).asJsonObject

    /** 从备份恢复（合并到当前播放列表，不清本地其他关注）：备份较新才覆盖（按 updatedAt） */
    fun import(context: Context, merged: JsonObject) {
        // If the backup is unparsable or null, the method returns without touching local data.
        val imported: Map<String, Entry> = try { gson.fromJson(merged, type) } catch (_: Throwable) { null } ?: return
        val map = read(context)
        for ((id, entry) in imported) {
            // 单条更新过（updatedAt 比本地新）才覆盖；旧数据 updatedAt=0 不覆盖本地
            val cur = map[id]
            // Equal timestamps keep the local entry, and ids absent locally are always taken.
            if (cur != null && entry.updatedAt <= cur.updatedAt) continue
            // The id is set to the map key, and the fallbacks exist because Gson can leave
            // non-null Kotlin fields null.
            map[id] = entry.copy(id = id,
                name = entry.name ?: cur?.name ?: "", cover = entry.cover ?: cur?.cover,
                // 集数空时保留本地基线，避免清零
                episodes = if (entry.episodes > 0) entry.episodes else (cur?.episodes ?: 0))
        }
        write(context, map)
        // Imported entries with on=true may need the job scheduled.
        ensureScheduled(context)
    }

    fun schedule(context: Context) {
        if (!enabled(context)) return
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        // Calling schedule again with the same id would replace the pending job and restart its
        // period.
        if (scheduler.getPendingJob(JOB_ID) != null) return     // 已排上（重复调用幂等）
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, SeriesCheckJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(12 * 60 * 60_000L)   // 每 12 小时，实际由系统合批执行
            .setPersisted(true)
            .build()
        scheduler.schedule(job)
    }

    /**
     * 检查当前播放列表里所有开着提醒的系列（Xtream）。有新集→发一条通知。
     * 返回本轮触发通知的系列数。没有 Xtream 源则直接返回 0。
     */
    suspend fun check(context: Context): Int {
        val client = PlaylistManager.getXtreamClient(context) ?: return 0
        var notified = 0
        // 拍个快照遍历：过程中会写回（更新集数基线），不边读边改
        val followed = read(context).values.filter { it.on }.take(MAX_CHECK)
        val latestTotals = mutableMapOf<String, Int>()
        for (entry in followed) {
            // A failed or null fetch skips the entry and leaves its baseline unchanged.
            val detail = runCatching { client.getSeriesDetail(entry.id, 60 * 60_000L) }.getOrNull() ?: continue
            // 新集 = 当前总集数 > 记录的基线（基线为 0 时不提醒）
            if (entry.episodes > 0 && detail.totalEpisodes > entry.episodes) {
                notify(context, entry, detail)
                notified++
            }
            // 集数基线跟随当前总集数
            latestTotals[entry.id] = detail.totalEpisodes
        }
        // 重读写回，他处并发的改动（toggle/import）不被这轮快照覆盖
        val map = read(context)
        for ((id, total) in latestTotals) {
            // Entries removed since the snapshot are not recreated.
            map[id]?.let { map[id] = it.copy(episodes = total) }
        }
        write(context, map)
        return notified
    }

    private fun notify(context: Context, entry: Entry, detail: SeriesDetail) {
        if (!enabled(context)) return
        // If this returns early, check still counts the series and advances its baseline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel id again only updates its name, so this can run on
            // every notify.
            nm.createNotificationChannel(NotificationChannel(CHANNEL, I18n.t(context, "new_episodes"), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // 最新一季末集（新集）的 SxEy 标签
        val season = detail.seasons.lastOrNull()
        // For example, if the last season is 3 and its last episode number is 7, the label is
        // S3E7; with no seasons or episodes, the label is empty.
        val episodeLabel = season?.episodes?.lastOrNull()?.let { "S${season.seasonNumber}E${it.episodeNum}" } ?: ""
        // The id's hash serves as both request code and notification id, so a later alert for the
        // same series replaces the earlier one and its extras.
        val contentIntent = PendingIntent.getActivity(context, entry.id.hashCode(),
            Intent(context, PhoneSeriesDetailActivity::class.java)
                .putExtra("series_id", entry.id)
                .putExtra("series_name", detail.name.ifBlank { entry.name })
                .putExtra("series_cover", detail.cover ?: entry.cover),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(detail.name.ifBlank { entry.name })
            .setContentText(I18n.t(context, "new_episode_text").replace("{n}", (detail.totalEpisodes - entry.episodes).toString()).replace("{ep}", episodeLabel))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        nm.notify(entry.id.hashCode(), notification)
    }
}
