package com.brivetor.player.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

import java.util.regex.Pattern

/**
 * Manages category hiding and sorting.
 *
 * Every piece of state this manager owns (hidden categories, sort modes,
 * channel sort modes) is stored in a separate SharedPreferences file
 * scoped to the active playlist's key.
 *
 * Backing prefs file:
 *   `iptv_categories_<playlist_key>` (special chars replaced with `_`)
 *
 * When no playlist is active (`PlaylistManager.activePlaylist` returns
 * null), the manager falls back to a `default` namespace.
 */
object CategoryManager {

    /** The backing SharedPreferences is resolved per call from the
     *  context's active playlist. */
    private fun prefs(context: Context): SharedPreferences {
        // The active playlist is looked up on every call, so a playlist switch changes which file
        // is read and written.
        val key = PlaylistManager.activePlaylist(context)
            ?.let(PlaylistManager::keyOf)
            ?: "default"
        // For example "a.b" becomes "a_b". Keys that differ only in replaced characters share one
        // prefs file.
        val sanitised = Pattern.compile("[^a-zA-Z0-9_]").matcher(key).replaceAll("_")
        return context.getSharedPreferences("$PREF_PREFIX$sanitised", Context.MODE_PRIVATE)
    }

    private const val PREF_PREFIX = "iptv_categories_"

    // ── Hidden categories ──

    fun getHiddenCategories(context: Context): List<HiddenCategory> {
        val json = prefs(context).getString("hidden_categories", null) ?: return emptyList()
        // Corrupt JSON yields an empty list rather than an error. Missing fields read as empty
        // strings through optString.
        return try {
            val arr = JSONArray(json)
            val list = mutableListOf<HiddenCategory>()
            for (i in 0 until arr.length()) {
                val entry = arr.getJSONObject(i)
                list.add(HiddenCategory(entry.optString("id"), entry.optString("name"), entry.optString("tab")))
            }
            list
        } catch (_: Exception) { emptyList() }
    }

    fun hideCategory(context: Context, categoryId: String, name: String, tab: String) {
        val list = getHiddenCategories(context).toMutableList()
        // Duplicates are detected by id alone. An existing entry keeps its original name and tab.
        if (list.none { it.id == categoryId }) {
            list.add(HiddenCategory(categoryId, name, tab))
            saveHidden(context, list)
        }
    }

    fun unhideCategory(context: Context, categoryId: String) {
        // This saves even when no entry matched. An empty result is stored as "[]", which reads
        // the same as a removed key.
        val list = getHiddenCategories(context).filter { it.id != categoryId }
        saveHidden(context, list)
    }

    fun unhideAll(context: Context) {
        prefs(context).edit().remove("hidden_categories").apply()
    }

    fun isHidden(context: Context, categoryId: String?): Boolean {
        // A null id is never hidden.
        if (categoryId == null) return false
        return getHiddenCategories(context).any { it.id == categoryId }
    }

    private fun saveHidden(context: Context, list: List<HiddenCategory>) {
        val arr = JSONArray()
        list.forEach { cat ->
            arr.put(JSONObject().apply {
                put("id", cat.id)
                put("name", cat.name)
                put("tab", cat.tab)
            })
        }
        prefs(context).edit().putString("hidden_categories", arr.toString()).apply()
    }

    // ── Sorting ──

    fun getSortMode(context: Context, tab: String): CategorySortMode {
        // Sort modes are stored per tab inside the playlist's own file.
        val id = prefs(context).getString("sort_mode_$tab", CategorySortMode.DEFAULT.id)
        return CategorySortMode.fromId(id)
    }

    fun setSortMode(context: Context, tab: String, mode: CategorySortMode) {
        prefs(context).edit().putString("sort_mode_$tab", mode.id).apply()
    }

    fun getChannelSortMode(context: Context, tab: String): ChannelSortMode {
        val id = prefs(context).getString("channel_sort_mode_$tab", ChannelSortMode.DEFAULT.id)
        return ChannelSortMode.fromId(id)
    }

    fun setChannelSortMode(context: Context, tab: String, mode: ChannelSortMode) {
        prefs(context).edit().putString("channel_sort_mode_$tab", mode.id).apply()
    }

    /**
     * Apply sort to a list of category row objects that have [nameSelector] extracting the category name.
     */
    fun <T> sortCategories(list: List<T>, mode: CategorySortMode, nameSelector: (T) -> String): List<T> {
        return when (mode) {
            // DEFAULT returns the input list itself, in source order.
            CategorySortMode.DEFAULT -> list
            // sortedWith is stable, so names equal apart from case keep their input order.
            CategorySortMode.AZ -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { nameSelector(it) })
            CategorySortMode.ZA -> list.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { nameSelector(it) })
        }
    }

    /**
     * Apply sort to a list of channel row objects.
     */
    fun <T> sortChannels(list: List<T>, mode: ChannelSortMode, nameSelector: (T) -> String): List<T> {
        return when (mode) {
            ChannelSortMode.DEFAULT -> list
            ChannelSortMode.AZ -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { nameSelector(it) })
            ChannelSortMode.ZA -> list.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { nameSelector(it) })
        }
    }
}
