/*
 * Keeps one playlist's user library (favorites, watch later, history, playback progress, watched
 * flags and removal tombstones) as JSON strings in a single SharedPreferences file, with every key
 * prefixed by the playlist id. Each mutator reads a whole list or map, changes it, and writes it
 * back through write(), which also calls AccountSync.librarySoon. export() gathers everything into
 * one JSON object, and import() writes a merged object back, keeping the newer local progress and
 * taking the union of watched flags. Watched state is set explicitly and is also inferred from the
 * same progress thresholds in isWatched and saveProgress.
 */
package com.brivetor.player.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * The prefix is fixed at construction, so an instance stays bound to one playlist; seeing another
 * playlist's data takes a new instance.
 */
class UserLibrary(context: Context, playlistId: String = idFor(context)) {

    companion object {
        /**
         * Returns the hex hashCode of the active playlist's key, or "default" when PlaylistManager
         * reports no active playlist.
         */
        fun idFor(ctx: Context): String =
            PlaylistManager.activePlaylist(ctx)?.let {
                Integer.toHexString(PlaylistManager.keyOf(it).hashCode())
            } ?: "default"
    }

    private val appCtx = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("iptv_library_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * For example "iptv_default_" or "iptv_1a2b3c_", so the same list name maps to a separate key
     * per playlist.
     */
    private val prefix = "iptv_${playlistId}_"

    init {
        // Migre une seule fois les clés 'iptv_default_*' existantes
        // (favoris/à voir plus tard/historique/progression/vus) vers celles de cette playlist,
        // sans écraser une clé déjà présente.
        // Uniquement si playlistId != 'default' (sinon l'ancien « default » EST déjà le bon stockage).
        if (playlistId != "default" && !prefs.getBoolean("migrated_default", false)) {
            // The flag key has no prefix, so the migration runs once per preferences file, for
            // whichever non-default playlist is built first; the flag is committed by the same
            // apply as the copies.
            val editor = prefs.edit().putBoolean("migrated_default", true)
            listOf("favorites", "watch_later", "history", "playback_progress", "watched_items").forEach { k ->
                val src = prefs.getString("iptv_default_$k", null)
                // Tombstones ("removed") are not in the copied list, so they start empty for the
                // playlist.
                if (src != null && !prefs.contains(prefix + k)) editor.putString(prefix + k, src)
            }
            editor.apply()
        }
    }


    private fun getFavoritesKey() = "${prefix}favorites"
    private fun getWatchLaterKey() = "${prefix}watch_later"
    private fun getHistoryKey() = "${prefix}history"
    private fun getProgressKey() = "${prefix}playback_progress"
    private fun getWatchedKey() = "${prefix}watched_items"
    private fun getRemovedKey() = "${prefix}removed"

    /**
     * Being reified lets TypeToken capture the full generic type; malformed JSON or a type
     * mismatch yields null, which every caller turns into an empty list or map.
     */
    private inline fun <reified T> read(key: String): T? {
        val raw = prefs.getString(key, null) ?: return null
        return try { gson.fromJson(raw, object : TypeToken<T>() {}.type) } catch (e: Exception) { null }
    }

    private fun <T> write(key: String, value: T) {
        // Serialization or storage errors are swallowed; after each successful apply,
        // AccountSync.librarySoon is called.
        try { prefs.edit().putString(key, gson.toJson(value)).apply(); AccountSync.librarySoon(appCtx) } catch (e: Exception) { }
    }

    /**
     * The inferred type is applied only on read; the stored JSON keeps the old value until that
     * list is written again.
     */
    private fun withInferredType(item: LibraryItem): LibraryItem {
        if (item.streamType == "series") return item
        return if (item.url.contains("/series/")) item.copy(streamType = "series") else item
    }

    private fun readFavorites(): List<LibraryItem> = (read<List<LibraryItem>>(getFavoritesKey()) ?: emptyList()).map(::withInferredType)
    private fun readWatchLater(): List<LibraryItem> = (read<List<LibraryItem>>(getWatchLaterKey()) ?: emptyList()).map(::withInferredType)
    private fun readHistory(): List<LibraryItem> = (read<List<LibraryItem>>(getHistoryKey()) ?: emptyList()).map(::withInferredType)
    private fun readProgress(): Map<String, PlaybackProgress> = read<Map<String, PlaybackProgress>>(getProgressKey()) ?: emptyMap()

    /**
     * Maps the filter argument "movies" to "movie" so it can match the stored streamType.
     */
    private fun normalizeType(type: String): String = if (type == "movies") "movie" else type

    // ── Watched items ─────────────────────────────────────────────────────────

    private fun readWatched(): Map<String, Boolean> = read(getWatchedKey()) ?: emptyMap()
    private fun writeWatched(map: Map<String, Boolean>) = write(getWatchedKey(), map)

    fun markAsWatched(id: String) {
        if (id.isEmpty()) return
        // Flags are only ever set to true here; no method in this class clears one.
        val map = readWatched().toMutableMap()
        map[id] = true
        writeWatched(map)
    }

    fun isWatched(id: String): Boolean {
        if (id.isEmpty()) return false
        if (readWatched()[id] == true) return true
        // Auto-détection : 10 min avant la fin (passé la moitié) ou > 85% regardé
        val progress = getProgress(id) ?: return false
        // For example, duration 3000 and position 2400 leaves 600 to go, so the item counts as
        // watched even at 80%; an item shorter than ten minutes needs half of it watched first.
        // This check also persists the watched flag.
        return if (progress.duration > 0 && ((progress.duration - progress.position <= 600 && progress.position * 2 >= progress.duration) || progress.position.toDouble() / progress.duration >= 0.85)) {
            // Persisting the flag means an inferred watched state survives a later clearProgress.
            markAsWatched(id)
            true
        } else false
    }

    // ── Toggle helpers ────────────────────────────────────────────────────────

    /** Returns true if the item was ADDED, false if removed */
    fun toggleFavorite(item: LibraryItem): Boolean {
        val current = readFavorites().toMutableList()
        val exists = current.any { it.id == item.id }
        // A removal also records a tombstone under "favorites", so sync can tell a deletion from
        // an entry that is merely missing.
        if (exists) { current.removeAll { it.id == item.id }; markRemoved("favorites", item.id) }
        else current.add(0, item.copy(timestamp = System.currentTimeMillis()))
        // The cap of 200 drops the oldest entries from the tail.
        writeFavorites(current.take(200))
        return !exists
    }

    /** Returns true if the item was ADDED, false if removed */
    fun toggleWatchLater(item: LibraryItem): Boolean {
        val current = readWatchLater().toMutableList()
        val exists = current.any { it.id == item.id }
        // The tombstone list is named "watchLater" (camelCase, like the export keys), not after
        // the storage suffix "watch_later".
        if (exists) { current.removeAll { it.id == item.id }; markRemoved("watchLater", item.id) }
        else current.add(0, item.copy(timestamp = System.currentTimeMillis()))
        writeWatchLater(current.take(100))
        return !exists
    }

    // ── Mutations ─────────────────────────────────────────────────────────────

    private fun writeFavorites(items: List<LibraryItem>) = write(getFavoritesKey(), items)
    private fun writeWatchLater(items: List<LibraryItem>) = write(getWatchLaterKey(), items)
    private fun writeHistory(items: List<LibraryItem>) = write(getHistoryKey(), items)
    private fun writeProgress(map: Map<String, PlaybackProgress>) = write(getProgressKey(), map)

    /** Enregistre l'heure de suppression d'une entrée (tombstone) pour la liste donnée,
     *  puis déclenche la synchronisation du compte. */
    private fun markRemoved(list: String, id: String) {
        val all = readRemoved()
        // getOrPut creates the per-list map on the first removal; removing the same id again
        // overwrites its time.
        all.getOrPut(list) { mutableMapOf() }[id] = System.currentTimeMillis()
        try { prefs.edit().putString(getRemovedKey(), gson.toJson(all)).apply(); AccountSync.librarySoon(appCtx) } catch (e: Exception) { }
    }

    // Tombstones par liste : id → heure de suppression.
    private fun readRemoved(): MutableMap<String, MutableMap<String, Long>> =
        read(getRemovedKey()) ?: mutableMapOf()

    /**
     * Lists are exported with their inferred types, and progress includes zero-position reset
     * entries so that resets also travel.
     */
    fun export(): JsonObject = gson.toJsonTree(mapOf(
        "favorites" to readFavorites(),
        "watchLater" to readWatchLater(),
        "history" to readHistory(),
        "progress" to readProgress(),
        "watched" to readWatched(),
        "removed" to readRemoved()
    )).asJsonObject

    /**
     * Applique localement la bibliothèque FUSIONNÉE : listes, progression, vus et tombstones.
     * Pour la progression, on garde l'entrée locale si elle est PLUS récente.
     */
    fun import(merged: JsonObject) {
        val editor = prefs.edit()
        // Each list is replaced wholesale; a missing or malformed key yields an empty list and
        // clears the local one.
        LISTS.forEach { (key, storageSuffix) ->
            val items = runCatching {
                gson.fromJson<List<LibraryItem>>(merged.get(key), object : TypeToken<List<LibraryItem>>() {}.type)
            }.getOrNull().orEmpty().filter { it.id != null && it.url != null && it.name != null }
            editor.putString("$prefix$storageSuffix", gson.toJson(items))
        }
        // progression : par clé, on prend la mise à jour la plus RÉCENTE entre local et distant
        val remoteProgress = runCatching {
            gson.fromJson<Map<String, PlaybackProgress>>(merged.get("progress"), object : TypeToken<Map<String, PlaybackProgress>>() {}.type)
        }.getOrNull().orEmpty()
        val progress = remoteProgress.toMutableMap()
        // For example, remote updatedAt 100 and local 200 keeps the local entry; a key absent
        // remotely compares -1 against local and is kept too.
        readProgress().forEach { (k, local) ->
            if ((progress[k]?.updatedAt ?: -1) < local.updatedAt) progress[k] = local
        }
        editor.putString(getProgressKey(), gson.toJson(progress))
        // vus : union locale + distante
        merged.getAsJsonObject("watched")?.let { watchedJson ->
            val remoteWatched = watchedJson.keySet().associateWith { true }
            editor.putString(getWatchedKey(), gson.toJson(readWatched() + remoteWatched))
        }
        // tombstones : remplacés par ceux reçus
        merged.getAsJsonObject("removed")?.let { removedJson ->
            editor.putString(getRemovedKey(), removedJson.toString())
        }
        // All keys are written by one apply, and unlike write() this path does not call
        // AccountSync.librarySoon.
        editor.apply()
    }

    // ── History ───────────────────────────────────────────────────────────────

    fun addToHistory(item: LibraryItem) {
        // Drops any earlier entry with the same id so the item moves to the front; the cap of 40
        // keeps the newest.
        val current = readHistory().filter { it.id != item.id }.toMutableList()
        current.add(0, item.copy(timestamp = System.currentTimeMillis()))
        writeHistory(current.take(40))
    }

    fun isFavorite(id: String) = readFavorites().any { it.id == id }

    fun isWatchLater(id: String) = readWatchLater().any { it.id == id }

    // ── Playback Progress ─────────────────────────────────────────────────────

    fun saveProgress(id: String, position: Long, duration: Long) {
        // Positions of 5 or less are not recorded at all.
        if (id.isEmpty() || position <= 5) return
        // Marquer comme vu si reste < 10 min (passé la moitié) ou > 85% regardé
        if (duration > 0 && ((duration - position <= 600 && position * 2 >= duration) || position.toDouble() / duration >= 0.85)) {
            markAsWatched(id)
        }
        // Near the end the progress is reset instead of saved; for example 2950 of 3000 is 98.3%,
        // which is over 85%, so it is marked watched first.
        if (duration > 0 && position.toDouble() / duration > 0.98) {
            clearProgress(id)
            return
        }
        val map = readProgress().toMutableMap()
        map[id] = PlaybackProgress(position, duration, System.currentTimeMillis())
        writeProgress(map)
    }

    /**
     * Réinitialise la progression d'une entrée (l'item disparaît alors de « À reprendre »).
     */
    fun clearProgress(id: String) {
        if (id.isEmpty()) return
        val map = readProgress().toMutableMap()
        // Nothing is written unless there is a positive position to reset.
        if ((map[id]?.position ?: 0) <= 0) return
        // The entry is kept as a zero entry with a fresh updatedAt rather than deleted, so the
        // newest-wins merge in import keeps the reset over an older remote position.
        map[id] = PlaybackProgress(0, 0, System.currentTimeMillis())
        writeProgress(map)
    }

    fun getProgress(id: String): PlaybackProgress? {
        if (id.isEmpty()) return null
        // Zero-position (reset) entries are reported as null.
        return readProgress()[id]?.takeIf { it.position > 0 }
    }

    fun getContinueWatching(type: String? = null): List<LibraryItem> {
        val history = getHistory(type)
        val progress = readProgress()
        val watched = readWatched()
        // History order is kept; for example 1200 of 3000 (40%) qualifies, while anything saved at
        // 85% or more was already flagged watched and is left out.
        return history.filter { item ->
            watched[item.id] != true &&
            progress[item.id]?.let { p ->
                p.position > 10 && p.duration > 0 && p.position.toDouble() / p.duration < 0.95
            } == true
        }
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    fun getFavorites(type: String? = null): List<LibraryItem> {
        val items = readFavorites()
        // A null type returns every item.
        return if (type == null) items
        else items.filter { it.streamType == normalizeType(type) }
    }
    fun getWatchLater(type: String? = null): List<LibraryItem> {
        val items = readWatchLater()
        return if (type == null) items
        else items.filter { it.streamType == normalizeType(type) }
    }
    fun getHistory(type: String? = null): List<LibraryItem> {
        val items = readHistory()
        return if (type == null) items
        else items.filter { it.streamType == normalizeType(type) }
    }

    fun removeFavorite(id: String) { if (id.isEmpty()) return; writeFavorites(readFavorites().filter { it.id != id }); markRemoved("favorites", id) }
    fun removeWatchLater(id: String) { if (id.isEmpty()) return; writeWatchLater(readWatchLater().filter { it.id != id }); markRemoved("watchLater", id) }
    /**
     * Clearing the progress as well removes the item from getContinueWatching.
     */
    fun removeFromHistory(id: String) { if (id.isEmpty()) return; writeHistory(readHistory().filter { it.id != id }); markRemoved("history", id); clearProgress(id) }
    fun removeFromContinueWatching(id: String) { clearProgress(id) }

    // clés JSON « watchLater » (camelCase) ; les clés de STOCKAGE local restent snake_case.
    private val LISTS = listOf("favorites" to "favorites", "watchLater" to "watch_later", "history" to "history")
}
