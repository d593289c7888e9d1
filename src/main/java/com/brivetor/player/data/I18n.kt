package com.brivetor.player.data

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale

object I18n {

    data class Language(val code: String, val name: String)

    val LANGUAGES: List<Language> = listOf(
        Language("en", "English"), Language("ar", "العربية"), Language("fr", "Français"),
        Language("es", "Español"), Language("de", "Deutsch"), Language("it", "Italiano"),
        Language("pt", "Português"), Language("tr", "Türkçe"), Language("ru", "Русский"),
        Language("zh", "中文"), Language("ja", "日本語"), Language("ko", "한국어"),
        Language("hi", "हिन्दी"), Language("nl", "Nederlands"), Language("pl", "Polski"),
        Language("sv", "Svenska"), Language("no", "Norsk"), Language("da", "Dansk"),
        Language("fi", "Suomi"), Language("el", "Ελληνικά"), Language("cs", "Čeština"),
        Language("ro", "Română"), Language("hu", "Magyar"), Language("he", "עברית"),
        Language("th", "ไทย"), Language("vi", "Tiếng Việt"), Language("id", "Bahasa Indonesia"),
        Language("uk", "Українська"),
    )

    // Translation tables: language code -> (key -> text).
    private val DICT: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            // common
            "ok" to "OK",
            "cancel" to "Cancel",

            // layouts
            "library" to "Library",
            "clear_history" to "Clear history",
            "epg_guide" to "TV guide",
            "pin_wrong" to "Wrong PIN",

            // data, player, firebase, monetize, receiver
            "m3u_no_channels" to "The playlist holds no channels",
            "new_episodes" to "New episodes",
            "new_episode_text" to "{n} new episode(s) {ep}",
            "open_with_external_player" to "Open with external player",
            "no_external_player_found" to "No external player found",
            "program_reminders" to "Programme reminders",
            "program_reminders_desc" to "Alerts when a programme you chose is about to start",
            "reminder_notif_title" to "Starting soon",
            "reminder_notif_body" to "{title} starts soon on {channel}",

            // login, main, library, search, details, EPG, tip, sheets, dialogs
            "email" to "Email",
            "password" to "Password",
            "username" to "Username",
            "server_url_hint" to "Server URL (http://...)",
            "login" to "Sign in",
            "create_account" to "Create account",
            "manual_login" to "Manual login",
            "account_login_hint" to "Sign in to get your playlists on every device",
            "signup_subtitle" to "Create an account to keep your playlists and library in sync",
            "manual_login_hint" to "Connect an Xtream server or an M3U playlist directly",
            "connect" to "Connect",
            "load" to "Load",
            "forgot_password" to "Forgot password?",
            "forgot_password_desc" to "Enter your email and we will send you a link to reset your password.",
            "send_reset_link" to "Send reset link",
            "reset_link_sent" to "Reset link sent. Check your inbox.",
            "google_signin" to "Sign in with Google",
            "google_signup" to "Sign up with Google",
            "have_account" to "Already have an account?",
            "no_account" to "No account yet?",
            "register" to "Register",
            "back_to_account" to "Back to account sign-in",
            "manual_login_link" to "Log in with Xtream or M3U instead",
            "invalid_email" to "Enter a valid email address",
            "field_required" to "This field is required",
            "password_min" to "The password needs at least 6 characters",
            "login_failed" to "Sign-in failed",
            "login_success" to "Signed in",
            "login_enter_m3u_url" to "Enter the M3U playlist URL",
            "choose_playlist" to "Choose a playlist",
            "no_playlists_for_login" to "No playlists are linked to this account",
            "signed_in_create_list_hint" to "Signed in. Add a playlist to start watching.",
            "connection_error" to "Connection error. Try again.",
            "terms_of_use" to "Terms of Use",
            "privacy_policy" to "Privacy Policy",
            "terms_accept" to "By continuing you accept the {terms} and the {privacy}.",
            "count_channels" to "{n} channels",
            "count_movies" to "{n} movies",
            "count_series" to "{n} series",
            "count_favorites" to "{n} favourites",
            "new_content_added" to "New content added: {list}",
            "add_playlist" to "Add playlist",
            "gift_active" to "Ad-free for {t}",
            "gift_offer" to "Watch an ad for ad-free viewing",
            "gift_granted" to "Enjoy ad-free viewing!",
            "gift_not_ready" to "No ad is ready yet. Try again shortly.",
            "live_tv" to "Live TV",
            "movies" to "Movies",
            "series" to "Series",
            "favorites" to "Favourites",
            "history" to "History",
            "tab_continue" to "Continue watching",
            "tab_watch_later" to "Watch later",
            "lib_empty_favorites" to "No favourites yet",
            "lib_empty_history" to "Nothing watched yet",
            "lib_empty_continue" to "Nothing to continue",
            "lib_empty_watchlater" to "Your watch later list is empty",
            "remove_from_history" to "Remove from history",
            "remove_from_continue" to "Remove from continue watching",
            "remove_from_list" to "Remove from list",
            "history_already_empty" to "History is already empty",
            "clear_history_title" to "Clear history",
            "clear_history_confirm" to "Remove everything from your watch history?",
            "clear" to "Clear",
            "search_input_hint" to "Search channels, movies, series",
            "search_min_chars_hint" to "Type at least {n} characters",
            "playlist_not_found" to "No playlist found",
            "search_list_load_failed" to "Could not load the lists",
            "no_results" to "No results",
            "badge_live" to "LIVE",
            "badge_movie" to "MOVIE",
            "badge_series" to "SERIES",
            "play" to "Play",
            "movie" to "Movie",
            "loading" to "Loading...",
            "director_format" to "Director: {name}",
            "cast_format" to "Cast: {cast}",
            "no_plot_available" to "No plot available",
            "movie_detail_fallback" to "Movie details could not be loaded",
            "stream_url_unresolved" to "The stream address could not be found",
            "add_favorite" to "Add to favourites",
            "remove_favorite" to "Remove from favourites",
            "added_to_favorites" to "Added to favourites",
            "removed_from_favorites" to "Removed from favourites",
            "series_info_failed" to "Series information is missing",
            "server_info_not_found_relogin" to "Server details not found. Please sign in again.",
            "series_details_load_failed" to "Series details could not be loaded",
            "no_episodes_found" to "No episodes found",
            "no_episodes_in_season" to "No episodes in this season",
            "season_number_format" to "Season {n}",
            "watched" to "Watched",
            "episode_cannot_play" to "This episode cannot be played",
            "follow_on" to "Following: you will be told about new episodes",
            "follow_off" to "No longer following",
            "permission_notif_required" to "Notification permission is needed for reminders",
            "epg_need_playlist" to "Add an Xtream playlist to see the TV guide",
            "epg_channels_loading_format" to "Loading channels {loaded}/{total}",
            "epg_channels_loading_single_format" to "Loading channels {loaded}",
            "no_live_channels" to "No live channels",
            "epg_not_defined_on_server" to "The server has no TV guide",
            "epg_load_failed_with_error" to "TV guide could not be loaded: {error}",
            "epg_load_failed" to "TV guide could not be loaded",
            "unknown_error" to "Unknown error",
            "no_program_info" to "No programme information",
            "reminder_set" to "Reminder set",
            "reminder_cancelled" to "Reminder cancelled",
            "add_watch_later" to "Add to watch later",
            "remove_watch_later" to "Remove from watch later",
            "delete" to "Delete",
            "add_playlist_title" to "Add playlist",
            "edit_playlist_title" to "Edit playlist",
            "playlist_name" to "Playlist name",
            "save" to "Save",
            "playlist_load_failed" to "The playlist could not be loaded",
            "playlist_saved" to "Playlist saved",
            "store_unavailable" to "The store is not available",
            "tip_thanks" to "Thank you for your support!",
            "support_radatv" to "Support RadaTV",
            "tip_subtitle" to "A tip helps us keep the app improving",
            "tip_coffee" to "Coffee",
            "tip_coffee_desc" to "A small thank you",
            "tip_pizza" to "Pizza",
            "tip_pizza_desc" to "Fuel for a coding night",
            "tip_super" to "Super supporter",
            "tip_super_desc" to "Helps new features ship",
            "tip_vip" to "VIP",
            "tip_vip_desc" to "The biggest thank you",
            "tip_button" to "Send tip",
            "tip_disclaimer" to "Tips are one-time payments and unlock no features.",

            // browse

            // player

            // settings

            // paywall

        ),
    )

    @Volatile private var current: String = ""

    private fun systemLang(): String {
        val l = Locale.getDefault().language
        // Compares only the language part of the locale, e.g. "pt" for any region; unlisted
        // languages become "en".
        return if (LANGUAGES.any { it.code == l }) l else "en"
    }

    /** Initializes the active language from prefs or system. */
    fun init(context: Context) {
        getLang(context)
    }

    /**
     * Rereads the stored code on every call and overwrites current, so a code saved by setLang
     * takes precedence over the system language.
     */
    fun getLang(context: Context): String {
        val saved = context.getSharedPreferences("iptv_i18n_prefs", Context.MODE_PRIVATE)
            .getString("lang", null)
        current = saved ?: systemLang()
        return current
    }

    fun setLang(context: Context, code: String) {
        current = code
        // Any code is stored as given; it is not checked against LANGUAGES.
        context.getSharedPreferences("iptv_i18n_prefs", Context.MODE_PRIVATE)
            .edit().putString("lang", code).apply()
    }

    /** Returns the locale of the active language. */
    fun locale(context: Context): Locale = Locale(getLang(context))

    /**
     * Only "ar" counts as right-to-left here.
     */
    fun isRtl(context: Context): Boolean = getLang(context) == "ar"

    fun t(context: Context, key: String): String {
        val lang = getLang(context)
        // Falls back to the English table, then to the key itself, so a missing entry shows its
        // key instead of failing.
        return DICT[lang]?.get(key) ?: DICT["en"]?.get(key) ?: key
    }

    /** Applies translations to a view tree tagged with "i18n:key" / "i18n-hint:key". */
    fun apply(view: View) {
        val tag = view.tag as? String
        if (view is TextView && tag != null) {
            when {
                tag.startsWith("i18n:") -> view.text = t(view.context, tag.removePrefix("i18n:"))
                tag.startsWith("i18n-hint:") -> view.hint = t(view.context, tag.removePrefix("i18n-hint:"))
            }
        }
        // Recurses into every child at any depth; views without a String tag are left unchanged.
        if (view is ViewGroup) for (i in 0 until view.childCount) apply(view.getChildAt(i))
    }
}
