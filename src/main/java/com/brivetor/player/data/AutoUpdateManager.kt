package com.brivetor.player.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Auto-update of the active playlist's caches and EPG, driven by
 * user-selectable intervals. See [AutoUpdateInterval].
 *
 * Failures during the update are swallowed; the update timestamp is
 * recorded regardless.
 */
object AutoUpdateManager {
    private const val PREF_NAME = "iptv_auto_update"
    private const val KEY_INTERVAL = "update_interval"
    private const val KEY_LAST_UPDATE = "last_update_timestamp"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getInterval(context: Context): AutoUpdateInterval =
        AutoUpdateInterval.fromId(
            prefs(context).getString(KEY_INTERVAL, AutoUpdateInterval.HOURS_24.id)
        )

    fun setInterval(context: Context, interval: AutoUpdateInterval) {
        prefs(context).edit().putString(KEY_INTERVAL, interval.id).apply()
    }

    fun getLastUpdateTimestamp(context: Context): Long =
        prefs(context).getLong(KEY_LAST_UPDATE, 0L)

    fun recordUpdate(context: Context) {
        prefs(context).edit()
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }

    /**
     * @return true when the configured interval has elapsed since the
     *   last update (or when no update has ever run).
     */
    fun shouldUpdate(context: Context): Boolean {
        val interval = getInterval(context)
        if (interval == AutoUpdateInterval.MANUAL) return false
        // "On launch" updates on every call.
        if (interval == AutoUpdateInterval.ON_LAUNCH) return true
        val last = getLastUpdateTimestamp(context)
        // 0L is the getLong default and means no update was ever recorded.
        if (last == 0L) return true
        // The interval in milliseconds: 24 hours gives 86,400,000. If the clock moves back before
        // last, the difference is negative and no update runs until it catches up.
        return System.currentTimeMillis() - last >= interval.hours * 3600 * 1000L
    }

    /**
     * Run the auto-update if [force] is set or [shouldUpdate] returns true;
     * otherwise returns immediately. Does nothing when no playlist is active.
     *
     * Every step swallows exceptions.
     */
    suspend fun performAutoUpdateIfNeeded(context: Context, force: Boolean = false) {
        // force bypasses every interval, MANUAL included.
        if (!force && !shouldUpdate(context)) return
        // With no active playlist this returns before recordUpdate, so shouldUpdate stays true on
        // the next call.
        val active = PlaylistManager.activePlaylist(context) ?: return
        val key = PlaylistManager.keyOf(active)
        // Both clears share one runCatching, so if the EPG clear throws, the Xtream clear is
        // skipped.
        runCatching {
            // Clear the EPG cache.
            EpgManager(context, key).clearCache()
            // Also clear the Xtream API cache, if there is a client.
            PlaylistManager.getXtreamClient(context)?.clearCache()
        }
        // If the user linked an XMLTV EPG URL, fetch it now: the guide's cache is rebuilt from it
        // for the playlist's live channels.
        val xmltvUrl = EpgManager.getCustomXmltvUrl(context, key)
        if (!xmltvUrl.isNullOrBlank()) {
            runCatching {
                val client = PlaylistManager.getXtreamClient(context) ?: return@runCatching
                EpgManager(context, key).loadChannelsWithEpg(client, client.getLiveStreams(null))
            }
        }

        // This is recorded even when every step above failed, so a failing source is not retried
        // until the next interval.
        recordUpdate(context)
    }
}
