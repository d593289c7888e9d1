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

            // login, main, library, search, details, EPG, tip, sheets, dialogs

            // screens owner
            "terms_accept" to "By continuing you accept the {terms} and the {privacy}.",
            "terms_of_use" to "Terms of Use",
            "privacy_policy" to "Privacy Policy",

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
            "reminder_set" to "Reminder set",
            "reminder_cancelled" to "Reminder cancelled",
            "permission_notif_required" to "Allow notifications to get programme reminders",
            "send_to_tv" to "Send to TV",
            "sent_to_tv" to "Sent to your TV",
            "send_tv_failed" to "Could not send to the TV",
            "no_tv_linked" to "No TV is linked to your account",

            // settings
            "settings" to "Settings", "account" to "Account", "not_signed_in" to "Not signed in",
            "subscription" to "Premium", "premium_active" to "Premium is active", "premium_free" to "Free: see the plans",
            "plan_monthly" to "Monthly", "plan_yearly" to "Yearly", "store_unavailable" to "The store is not available",
            "support_app" to "Support the app",
            "playlists" to "Playlists", "playlist_active" to "In use", "playlist_xtream" to "Xtream", "playlist_m3u" to "M3U",
            "use" to "Use", "edit" to "Edit", "delete" to "Delete", "playlist_switched" to "Playlist switched",
            "add_playlist" to "Add playlist", "refresh_now" to "Refresh playlist and EPG now", "refresh_done" to "Refreshed",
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
            "player" to "Player", "player_engine" to "Player engine", "engine_auto" to "Automatic",
            "engine_exo" to "ExoPlayer", "engine_vlc" to "VLC",
            "live_format" to "Live stream format", "format_ts" to "MPEG-TS (.ts)", "format_m3u8" to "HLS (.m3u8)",
            "autostart_last_channel" to "Start with the last channel",
            "epg" to "TV guide", "epg_offset" to "Guide time offset", "custom_epg" to "Custom EPG (XMLTV) URL",
            "custom_epg_desc" to "Used by the TV guide of the active playlist", "not_set" to "Not set",
            "save" to "Save", "clear" to "Clear", "custom_epg_clear_confirm" to "Remove the custom EPG URL?",
            "reminders" to "Reminders", "no_reminders" to "No reminders", "reminder_delete_confirm" to "Delete this reminder?",
            "clear_all" to "Clear all", "clear_reminders_confirm" to "Delete all reminders?",
            "notifications" to "Notifications", "notif_new_content" to "New content on the dashboard",
            "notif_new_episodes" to "New episodes of followed series",
            "parental" to "Parental control", "hide_adult" to "Hide adult content", "change_pin" to "Change PIN",
            "pin_current" to "Current PIN", "pin_current_desc" to "Enter the current PIN",
            "pin_new" to "New PIN", "pin_new_desc" to "Choose a new 4-digit PIN", "pin_updated" to "PIN updated",
            "privacy_options" to "Ad privacy options",
            "email" to "E-mail", "account_sync" to "Account sync", "sync_on" to "On", "sync_error" to "Last sync failed",
            "sync_needs_premium" to "Needs Premium", "sync_no_account" to "Sign in to sync",
            "sync_done" to "Synced", "sync_failed" to "Sync failed",
            "change_password" to "Change password", "change_password_desc" to "Enter your current and new password",
            "current_password" to "Current password", "new_password" to "New password", "field_required" to "Required",
            "password_changed" to "Password changed", "invalid_credentials" to "Wrong password",
            "login_required_title" to "Sign in first", "unknown_error" to "Unknown error",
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
            "store_unavailable" to "The store is not available right now.",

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
