/*
 * Keeps playlist credentials, the saved playlist list and account tokens in the preferences from
 * SecurePrefs.credentials, and builds an XtreamClient for the active playlist. Each playlist that
 * is read or stored passes through normalizePlaylist, which can turn an m3u URL into an xtream
 * entry. keyOf identifies an entry by its type, its URL without trailing slashes and its username.
 * The active playlist lives in single keys apart from the JSON list, and savedPlaylists merges the
 * two on every read. use switches the active playlist and asks AccountSync for a library refresh,
 * while clear wipes the stored state, the cached client and two more preference files.
 */
package com.brivetor.player.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.brivetor.player.monetize.Billing
import java.util.Locale

/**
 * As an object, its cached client fields and currentPlaylist are shared by every caller in the
 * process.
 */
object PlaylistManager {
    private const val PREFS_NAME = "iptv_prefs"

    private const val KEY_LOGIN_METHOD = "login_method"
    private const val KEY_ACCOUNT_EMAIL = "account_email"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_PLAYLIST_TYPE = "playlist_type"
    private const val KEY_PLAYLIST_URL = "playlist_url"
    private const val KEY_PLAYLIST_USERNAME = "playlist_username"
    private const val KEY_PLAYLIST_PASSWORD = "playlist_password"
    private const val KEY_SAVED_PLAYLISTS = "saved_playlists"
    private const val KEY_REFRESH_TOKEN = "refresh_token"

    private val gson = Gson()
    /**
     * getXtreamClient reuses this client only while the cached URL, username, password and device
     * token all equal the current ones, and clear resets all five fields.
     */
    private var cachedXtreamClient: XtreamClient? = null
    private var cachedUrl: String? = null
    private var cachedUser: String? = null
    private var cachedPass: String? = null
    private var cachedToken: String? = null

    fun keyOf(data: PlaylistData): String {
        val normalized = normalizePlaylist(data)
        return listOf(
            normalized.type,
            normalized.url.orEmpty().trimEnd('/').lowercase(Locale.ROOT),
            normalized.username.orEmpty().lowercase(Locale.ROOT),
        ).joinToString("|")
    }

    /**
     * Only an m3u entry with a non-blank URL can change: when parseXtreamFromM3uUrl returns a
     * triple, its three parts become the URL, username and password of an xtream entry that keeps
     * the name. Any other entry is returned unchanged.
     */
    fun normalizePlaylist(data: PlaylistData): PlaylistData {
        if (data.type == "m3u") {
            val url = data.url
            if (!url.isNullOrBlank()) {
                val xtream = M3UParser.parseXtreamFromM3uUrl(url)
                if (xtream != null) return PlaylistData("xtream", xtream.first, xtream.second, xtream.third, data.name)
            }
        }
        return data
    }

    private fun getPrefs(context: Context): SharedPreferences =
        SecurePrefs.credentials(context)

    private fun writePlaylists(context: Context, list: List<PlaylistData>) {
        getPrefs(context).edit()
            .putString(KEY_SAVED_PLAYLISTS, gson.toJson(list))
            .apply()
    }

    fun savedPlaylists(context: Context): List<PlaylistData> {
        // A missing key yields a null JSON string, for which Gson returns null. Malformed JSON
        // throws and is caught here, so both cases give an empty list before blank-URL entries are
        // dropped.
        val saved = runCatching {
            val json = getPrefs(context).getString(KEY_SAVED_PLAYLISTS, null)
            gson.fromJson(json, Array<PlaylistData>::class.java)?.toList()
        }.getOrNull().orEmpty().filter { !it.url.isNullOrBlank() }.map { normalizePlaylist(it) }
        val active = activePlaylist(context) ?: return saved
        // The active playlist is appended when it is not already among the saved ones.
        if (saved.any { keyOf(it) == keyOf(active) }) return saved
        return saved + active
    }

    fun activePlaylist(context: Context): PlaylistData? {
        val prefs = getPrefs(context)
        // An empty or missing URL means there is no active playlist, and a missing type falls back
        // to "xtream".
        val url = prefs.getString(KEY_PLAYLIST_URL, null)?.takeIf { it.isNotEmpty() } ?: return null
        return normalizePlaylist(PlaylistData(
            prefs.getString(KEY_PLAYLIST_TYPE, "xtream") ?: "xtream",
            url,
            prefs.getString(KEY_PLAYLIST_USERNAME, ""),
            prefs.getString(KEY_PLAYLIST_PASSWORD, ""),
        ))
    }

    /**
     * The whole list is replaced as given, with entries normalized but not de-duplicated.
     */
    fun setPlaylists(context: Context, list: List<PlaylistData>) {
        writePlaylists(context, list.map { normalizePlaylist(it) })
    }

    /**
     * Reading through savedPlaylists means the active playlist is also written into the list. An
     * entry with the same key is dropped and the new one is appended, so adding again moves it to
     * the end and replaces its password.
     */
    fun addPlaylist(context: Context, data: PlaylistData) {
        val normalized = normalizePlaylist(data)
        val list = savedPlaylists(context).filter { keyOf(it) != keyOf(normalized) }
        writePlaylists(context, list + normalized)
    }

    fun removePlaylist(context: Context, data: PlaylistData) {
        // While data is the active playlist, savedPlaylists appends it again on the next read.
        val list = savedPlaylists(context).filter { keyOf(it) != keyOf(data) }
        writePlaylists(context, list)
    }

    fun saveMobileM3u(context: Context, url: String) {
        addPlaylist(context, PlaylistData("m3u", url, "", ""))
        // The device token is blanked, so isPaired turns false. The active keys keep the raw m3u
        // URL, which activePlaylist normalizes when it reads it.
        getPrefs(context).edit()
            .putString(KEY_DEVICE_TOKEN, "")
            .putString(KEY_PLAYLIST_TYPE, "m3u")
            .putString(KEY_PLAYLIST_URL, url)
            .putString(KEY_PLAYLIST_USERNAME, "")
            .putString(KEY_PLAYLIST_PASSWORD, "")
            .apply()
    }

    fun saveMobileCredentials(context: Context, type: String, url: String, username: String, password: String) {
        // Normalizing first means the active keys already hold the xtream form of an m3u URL that
        // carries credentials.
        val normalized = normalizePlaylist(PlaylistData(type, url, username, password))
        addPlaylist(context, normalized)
        getPrefs(context).edit()
            .putString(KEY_DEVICE_TOKEN, "")
            .putString(KEY_PLAYLIST_TYPE, normalized.type)
            .putString(KEY_PLAYLIST_URL, normalized.url)
            .putString(KEY_PLAYLIST_USERNAME, normalized.username ?: "")
            .putString(KEY_PLAYLIST_PASSWORD, normalized.password ?: "")
            .apply()
    }

    fun use(context: Context, data: PlaylistData) {
        val normalized = normalizePlaylist(data)
        // An entry without a URL is ignored. Any type other than m3u is stored as "xtream".
        val url = normalized.url ?: return
        if (normalized.type == "m3u") {
            saveMobileM3u(context, url)
        } else {
            saveMobileCredentials(
                context,
                "xtream",
                url,
                normalized.username.orEmpty(),
                normalized.password.orEmpty(),
            )
        }
        // The previous playlist's channels are dropped so they are not shown for the new playlist.
        currentPlaylist = emptyList()
        AccountSync.librarySoon(context)
    }

    /**
     * This list is kept only in memory and is emptied by use and clear.
     */
    var currentPlaylist: List<Channel> = emptyList()

    /**
     * These getters return the normalized value, so an m3u URL that carries credentials yields its
     * xtream URL. The raw stored key is read only when there is no active playlist or the field is
     * null.
     */
    fun getPlaylistUrl(context: Context): String = activePlaylist(context)?.url
        ?: getPrefs(context).getString(KEY_PLAYLIST_URL, "") ?: ""

    fun getPlaylistUsername(context: Context): String = activePlaylist(context)?.username
        ?: getPrefs(context).getString(KEY_PLAYLIST_USERNAME, "") ?: ""

    fun getPlaylistPassword(context: Context): String = activePlaylist(context)?.password
        ?: getPrefs(context).getString(KEY_PLAYLIST_PASSWORD, "") ?: ""

    /**
     * Unlike getPlaylistUrl, this returns the stored URL without normalization.
     */
    fun getM3uUrl(context: Context): String = getPrefs(context).getString(KEY_PLAYLIST_URL, "") ?: ""

    fun getDeviceToken(context: Context): String = getPrefs(context).getString(KEY_DEVICE_TOKEN, "") ?: ""

    fun getLoginMethod(context: Context): String = getPrefs(context).getString(KEY_LOGIN_METHOD, "") ?: ""

    fun getAccountEmail(context: Context): String = getPrefs(context).getString(KEY_ACCOUNT_EMAIL, "") ?: ""

    fun getRefreshToken(context: Context): String = getPrefs(context).getString(KEY_REFRESH_TOKEN, "") ?: ""

    fun saveRefreshToken(context: Context, token: String?) {
        // AccountSync's cache is reset before the token changes. Passing null to putString removes
        // the key.
        AccountSync.resetCached()
        getPrefs(context).edit().putString(KEY_REFRESH_TOKEN, token).apply()
    }

    /** Logged in: an active playlist URL or a stored refresh token. */
    fun isMobileLoggedIn(context: Context): Boolean {
        val prefs = getPrefs(context)
        return !prefs.getString(KEY_PLAYLIST_URL, null).isNullOrEmpty() ||
            !prefs.getString(KEY_REFRESH_TOKEN, null).isNullOrEmpty()
    }

    fun saveAccount(context: Context, method: String, email: String) {
        getPrefs(context).edit()
            .putString(KEY_LOGIN_METHOD, method)
            .putString(KEY_ACCOUNT_EMAIL, email)
            .apply()
    }

    /**
     * Only the active keys are set; the list is not changed, though savedPlaylists still shows
     * this entry while it is active. Null credentials remove their keys.
     */
    fun savePairing(context: Context, deviceToken: String, data: PlaylistData) {
        val normalized = normalizePlaylist(data)
        getPrefs(context).edit()
            .putString(KEY_DEVICE_TOKEN, deviceToken)
            .putString(KEY_PLAYLIST_TYPE, normalized.type)
            .putString(KEY_PLAYLIST_URL, normalized.url)
            .putString(KEY_PLAYLIST_USERNAME, normalized.username)
            .putString(KEY_PLAYLIST_PASSWORD, normalized.password)
            .apply()
    }

    /**
     * This returns null when there is no active playlist, when the URL is empty, or when the
     * normalized type is still m3u. The device token may be null and is passed as is.
     */
    fun getXtreamClient(context: Context): XtreamClient? {
        val token = getPrefs(context).getString(KEY_DEVICE_TOKEN, null)
        val playlist = activePlaylist(context) ?: return null
        val url = playlist.url.orEmpty()
        val user = playlist.username.orEmpty()
        val pass = playlist.password.orEmpty()
        if (url.isEmpty()) return null
        if (playlist.type == "m3u") return null

        if (cachedXtreamClient != null &&
            cachedUrl == url &&
            cachedUser == user &&
            cachedPass == pass &&
            cachedToken == token
        ) {
            return cachedXtreamClient
        }
        // Passing the application context keeps the cached client from holding an Activity.
        cachedXtreamClient = XtreamClient(context.applicationContext, url, user, pass, token)
        cachedUrl = url
        cachedUser = user
        cachedPass = pass
        cachedToken = token
        return cachedXtreamClient
    }

    fun isM3uPlaylist(context: Context): Boolean {
        return activePlaylist(context)?.type == "m3u"
    }

    fun isPaired(context: Context): Boolean {
        val prefs = getPrefs(context)
        // Pairing needs both a device token and a URL, and the two mobile save methods blank the
        // token.
        return !(prefs.getString(KEY_DEVICE_TOKEN, null).isNullOrEmpty() ||
                prefs.getString(KEY_PLAYLIST_URL, null).isNullOrEmpty())
    }

    fun clear(context: Context) {
        // The cached client is dropped so a later getXtreamClient cannot reuse old credentials.
        cachedXtreamClient = null
        cachedUrl = null
        cachedUser = null
        cachedPass = null
        cachedToken = null
        // This erases every credentials key, including the saved list, the refresh token and the
        // account fields.
        getPrefs(context).edit().clear().apply()
        currentPlaylist = emptyList()
        AccountSync.reset(context)
        Billing.setCovered(context, false)
        context.getSharedPreferences("iptv_library_prefs", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("iptv_series_follow", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
