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
            "categories" to "Categories",
            "search_categories" to "Search categories",
            "see_all" to "See all",
            "my_list" to "+ My list",
            "in_my_list" to "✓ In my list",
            "browse_empty" to "Nothing to show here",
            "sort_channels" to "Sort channels",
            "sort_categories" to "Sort categories",
            "hide" to "Hide",
            "hide_category" to "Hide category",
            "hide_category_confirm" to "Hide \"{name}\"? You can show it again in Settings.",
            "category_hidden" to "\"{name}\" hidden",
            "adult_pin_title" to "Adult content",
            "adult_pin_desc" to "Enter your PIN to open this category",

            // player
            "player_epg" to "Guide",
            "player_audio" to "Audio",
            "player_subtitles" to "Subtitles",
            "player_subtitles_off" to "Off",
            "player_track" to "Track",
            "player_no_tracks" to "No other tracks in this stream",
            "player_lock" to "Lock",
            "player_speed" to "Playback speed",
            "aspect_fit" to "Fit",
            "aspect_fill" to "Stretch",
            "aspect_zoom" to "Zoom",
            "player_channels" to "Channels",
            "player_search" to "Search channels",
            "player_live" to "LIVE",
            "player_next" to "Next",
            "player_no_previous" to "No previous channel yet",
            "player_no_epg" to "No programme guide for this playlist",
            "player_stream_info" to "Stream info",
            "player_engine" to "Engine",
            "player_video" to "Video",
            "player_cast_unavailable" to "Casting is not available on this device",
            "player_pip_unavailable" to "Picture-in-picture is not available on this device",
            "sleep_timer" to "Sleep timer",
            "sleep_timer_off" to "Off",
            "sleep_minutes" to "{n} minutes",
            "sleep_timer_set" to "Playback stops in {n} minutes",
            "send_to_tv" to "Send to TV",
            "sent_to_tv" to "Sent to your TV",
            "send_tv_failed" to "Could not send to the TV",
            "no_tv_linked" to "No TV is linked to your account",

            // settings
            "settings" to "Settings", "account" to "Account", "not_signed_in" to "Not signed in",
            "subscription" to "Premium", "premium_active" to "Premium is active", "premium_free" to "Free: see the plans",
            "plan_monthly" to "Monthly", "plan_yearly" to "Yearly",
            "support_app" to "Support the app",
            "playlists" to "Playlists", "playlist_active" to "In use", "playlist_xtream" to "Xtream", "playlist_m3u" to "M3U",
            "use" to "Use", "edit" to "Edit", "playlist_switched" to "Playlist switched",
            "refresh_now" to "Refresh playlist and EPG now", "refresh_done" to "Refreshed",
            "general" to "General", "language" to "Language", "grid_size" to "Grid size",
            "scale_small" to "Small", "scale_normal" to "Standard", "scale_large" to "Large",
            "screensaver" to "Screensaver", "off" to "Off", "minutes_n" to "{n} min",
            "content" to "Content", "category_sort" to "Category order", "channel_sort" to "Channel order",
            "sort_default" to "As listed", "sort_az" to "A to Z", "sort_za" to "Z to A",
            "hidden_categories" to "Hidden categories", "no_hidden_categories" to "No hidden categories",
            "unhide" to "Show", "unhide_all" to "Show all", "unhide_category_confirm" to "Show this category again?",
            "unhide_all_confirm" to "Show all hidden categories again?",
            "auto_update" to "Auto update", "update_launch" to "At every launch", "update_12h" to "Every 12 hours",
            "update_24h" to "Every 24 hours", "update_manual" to "Manual only",
            "clean_prefixes" to "Clean channel name prefixes",
            "player" to "Player", "engine_auto" to "Automatic",
            "engine_exo" to "ExoPlayer", "engine_vlc" to "VLC",
            "live_format" to "Live stream format", "format_ts" to "MPEG-TS (.ts)", "format_m3u8" to "HLS (.m3u8)",
            "autostart_last_channel" to "Start with the last channel",
            "epg" to "TV guide", "epg_offset" to "Guide time offset", "custom_epg" to "Custom EPG (XMLTV) URL",
            "custom_epg_desc" to "Used by the TV guide of the active playlist", "not_set" to "Not set",
            "custom_epg_clear_confirm" to "Remove the custom EPG URL?",
            "reminders" to "Reminders", "no_reminders" to "No reminders", "reminder_delete_confirm" to "Delete this reminder?",
            "clear_all" to "Clear all", "clear_reminders_confirm" to "Delete all reminders?",
            "notifications" to "Notifications", "notif_new_content" to "New content on the dashboard",
            "notif_new_episodes" to "New episodes of followed series",
            "parental" to "Parental control", "hide_adult" to "Hide adult content", "change_pin" to "Change PIN",
            "pin_current" to "Current PIN", "pin_current_desc" to "Enter the current PIN",
            "pin_new" to "New PIN", "pin_new_desc" to "Choose a new 4-digit PIN", "pin_updated" to "PIN updated",
            "privacy_options" to "Ad privacy options",
            "account_sync" to "Account sync", "sync_on" to "On", "sync_error" to "Last sync failed",
            "sync_needs_premium" to "Needs Premium", "sync_no_account" to "Sign in to sync",
            "sync_done" to "Synced", "sync_failed" to "Sync failed",
            "change_password" to "Change password", "change_password_desc" to "Enter your current and new password",
            "current_password" to "Current password", "new_password" to "New password",
            "password_changed" to "Password changed", "invalid_credentials" to "Wrong password",
            "login_required_title" to "Sign in first",
            "pair_tv" to "Pair a TV", "pair_tv_desc" to "Enter the code shown on the TV", "pair_code" to "Code",
            "pair" to "Pair", "pair_code_empty" to "Enter the code", "pair_tv_success" to "TV paired",
            "pair_tv_error" to "Pairing failed",
            "logout" to "Log out", "logout_confirm" to "Log out of this device?",

            // paywall
            "paywall_title" to "RadaTV Premium",
            "paywall_subtitle" to "No ads, and your library synced on every device.",
            "paywall_personal" to "Personal",
            "paywall_family" to "Family",
            "paywall_monthly" to "Monthly",
            "paywall_yearly" to "Yearly",
            "paywall_save" to "Save {n}%",
            "paywall_subscribe" to "Subscribe",
            "paywall_restore" to "Restore purchases",
            "paywall_restoring" to "Checking your purchases…",
            "paywall_login_title" to "Log in first",
            "paywall_login_msg" to "A subscription belongs to an account. Log in to an account first.",
            "paywall_login" to "Log in",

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
