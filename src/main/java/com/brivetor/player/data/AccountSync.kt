package com.brivetor.player.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.Gson
import com.brivetor.player.monetize.Billing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Account-based sync of playlists and the user library. Caches an access token
 * minted from the stored refresh token and persists a rotated refresh token
 * (PlaylistManager.saveRefreshToken). Failures surface through [state].
 */
object AccountSync {

    enum class State { ON, ERROR, NEEDS_PREMIUM, NO_ACCOUNT }

    /** How long a minted access token is reused before re-minting. */
    private const val CACHE_TTL_MS = 10 * 60_000L

    private fun prefs(context: Context) =
        context.getSharedPreferences("iptv_account_sync", Context.MODE_PRIVATE)

    /**
     * Access token and the epoch ms when it was minted or handed in.
     */
    private var cached: Pair<String, Long>? = null

    /** Bearer token, shared process-wide. Null when no refresh token is stored or
     *  the refresh fails. Reuses the in-memory token until [CACHE_TTL_MS] has elapsed. */
    @Synchronized
    fun getAccessToken(context: Context): String? {
        // Tokens younger than 10 minutes are reused without a network call.
        cached?.let { old ->
            if (System.currentTimeMillis() - old.second < CACHE_TTL_MS) return old.first
        }
        val refresh = PlaylistManager.getRefreshToken(context)
        if (refresh.isEmpty()) return null
        val tokens = ApiService().refreshAccess(refresh).getOrNull() ?: return null
        // The server may rotate the refresh token; a null or empty one keeps the stored token.
        tokens.refreshToken?.takeIf(String::isNotEmpty)?.let {
            PlaylistManager.saveRefreshToken(context, it)
        }
        cached = Pair(tokens.accessToken, System.currentTimeMillis())
        return tokens.accessToken
    }

    /** Null when the user is not premium — sync is a Pro feature. */
    @Synchronized
    private fun access(context: Context): String? {
        if (!Billing.isPremium(context)) return null
        val token = getAccessToken(context)
        // A failed mint is recorded so state() reports ERROR.
        if (token == null) { mark(context, false) }
        return token
    }

    private fun mark(context: Context, ok: Boolean) {
        prefs(context).edit().apply {
            putBoolean("ok", ok)
            if (ok) putLong("at", System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Order matters: no account wins over not premium. "ok" defaults to true, so a sync that never
     * ran shows ON.
     */
    fun state(context: Context): State = when {
        PlaylistManager.getRefreshToken(context).isEmpty() -> State.NO_ACCOUNT
        !Billing.isPremium(context) -> State.NEEDS_PREMIUM
        else -> if (prefs(context).getBoolean("ok", true)) State.ON else State.ERROR
    }

    /** Epoch ms of the last good sync (0 = never). */
    fun lastSync(context: Context): Long = prefs(context).getLong("at", 0L)

    /** Forget the cached token and the stored registration. */
    @Synchronized
    fun reset(context: Context) {
        cached = null
        prefs(context).edit().clear().apply()
    }

    @Synchronized
    fun resetCached() {
        cached = null
    }

    /** The last stored device registration, or null. Never throws. */
    fun registration(context: Context): PhoneRegistration? = runCatching {
        Gson().fromJson(prefs(context).getString("reg", null), PhoneRegistration::class.java)
    }.getOrNull()

    /**
     * Register this device with the account and mirror the server's premium
     * verdict locally. A given access token is cached and used directly.
     */
    fun registerDevice(context: Context, accessToken: String? = null) {
        // Firebase Test Lab devices set this system setting; they are never registered.
        if (Settings.System.getString(context.contentResolver, "firebase.test.lab") == "true") return
        if (accessToken != null) {
            // A handed-in token starts a fresh 10-minute cache window.
            synchronized(this) { cached = Pair(accessToken, System.currentTimeMillis()) }
        } else if (PlaylistManager.getRefreshToken(context).isEmpty()) {
            // Without an account the device cannot be covered by one.
            Billing.setCovered(context, false); return
        }
        val token = accessToken ?: getAccessToken(context) ?: return
        val androidId = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID) ?: ""
        if (androidId.isBlank()) return
        val reg = ApiService().registerPhoneDevice(
            token, androidId, "${Build.MANUFACTURER} ${Build.MODEL}",
            Billing.purchaseToken(context)
        ) ?: return
        prefs(context).edit().putString("reg", Gson().toJson(reg)).apply()
        Billing.setCovered(context, reg.premium)
    }

    /** Union sync; true when something new was added locally (re-merge trigger). */
    fun sync(context: Context): Boolean {
        val token = access(context) ?: return false
        val api = ApiService()
        val server = api.accountPlaylists(token).getOrElse { mark(context, false); return false }
        // Playlists are matched by keyOf, not by object equality.
        val serverKeys = server.map { PlaylistManager.keyOf(it) }.toSet()

        // local-only → push to the server; a failed push marks the sync failed.
        var pushed = true
        PlaylistManager.savedPlaylists(context)
            .filter { PlaylistManager.keyOf(it) !in serverKeys }
            .forEach { playlist ->
                if (!api.accountPlaylistWrite(token, playlist)) pushed = false
            }

        // server-only entries with a URL → add locally; a local entry without a
        // name takes the server's name.
        val localByKey = PlaylistManager.savedPlaylists(context).associateBy { PlaylistManager.keyOf(it) }
        var added = false
        server.filter { !it.url.isNullOrBlank() }.forEach { remote ->
            val local = localByKey[PlaylistManager.keyOf(remote)]
            if (local == null) {
                PlaylistManager.addPlaylist(context, remote); added = true
            } else if (local.name.isNullOrBlank() && !remote.name.isNullOrBlank()) {
                // A local entry with a blank name is re-added carrying the server's name.
                PlaylistManager.addPlaylist(context, local.copy(name = remote.name))
            }
        }
        mark(context, pushed)
        return added
    }

    // ─── UserLibrary sync ───────────────────────────────

    @Volatile private var libPending = false
    private val libScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Debounced background library sync (15 s). */
    fun librarySoon(context: Context) {
        // Calls inside the 15 s window are dropped. The flag clears before the sync runs, so a
        // call during the sync schedules another one.
        if (libPending) return
        if (!Billing.isPremium(context) || PlaylistManager.getRefreshToken(context).isEmpty()) return
        libPending = true
        libScope.launch {
            delay(15_000)
            libPending = false
            // The application context keeps the 15 s delay from holding an activity; failures are
            // swallowed.
            runCatching { syncLibrary(context.applicationContext) }
        }
    }

    /** Push one playlist to the account. */
    fun push(context: Context, data: PlaylistData) {
        val token = access(context) ?: return
        mark(context, ApiService().accountPlaylistWrite(token, data))
    }

    /** Delete one playlist from the account. */
    fun delete(context: Context, data: PlaylistData) {
        val token = access(context) ?: return
        ApiService().accountPlaylistWrite(token, data, true)
    }

    @Synchronized
    fun syncLibrary(context: Context): Boolean {
        val active = PlaylistManager.activePlaylist(context) ?: return false
        // The playlist URL identifies the library on the server; without it nothing is sent.
        val safeUrl = active.url ?: return false
        val token = access(context) ?: return false
        val library = UserLibrary(context)
        val body = library.export()
        // series follows travel in the same library body
        body.add("follows", SeriesFollow.export(context))
        val remote = ApiService().librarySync(token, safeUrl, active.username ?: "", body)
            ?: return false
        // is the playlist the body was sent for still the ACTIVE one?
        val current = PlaylistManager.activePlaylist(context)
        // If the active playlist changed while the request ran, the reply belongs to another
        // playlist and is discarded.
        if (current?.let { PlaylistManager.keyOf(it) } != PlaylistManager.keyOf(active)) return false
        library.import(remote)
        remote.getAsJsonObject("follows")?.let { SeriesFollow.import(context, it) }
        return true
    }
}
