/*
 * Tracks the app's active interface language and resolves translated strings for it. Each getLang
 * call rereads the saved code from shared preferences and falls back to the device locale when
 * none is stored, while setLang stores a new code. The function t looks a key up in the active
 * table, then English, then returns the key itself. The function apply walks a view tree and fills
 * tagged text or hints through t.
 */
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
        "en" to I18N_EN, "ar" to I18N_AR, "fr" to I18N_FR, "es" to I18N_ES, "de" to I18N_DE, "it" to I18N_IT,
        "pt" to I18N_PT, "tr" to I18N_TR, "ru" to I18N_RU, "zh" to I18N_ZH, "ja" to I18N_JA, "ko" to I18N_KO,
        "hi" to I18N_HI, "nl" to I18N_NL, "pl" to I18N_PL, "sv" to I18N_SV, "no" to I18N_NO, "da" to I18N_DA,
        "fi" to I18N_FI, "el" to I18N_EL, "cs" to I18N_CS, "ro" to I18N_RO, "hu" to I18N_HU, "he" to I18N_HE,
        "th" to I18N_TH, "vi" to I18N_VI, "id" to I18N_ID, "uk" to I18N_UK,
    )

    /**
     * Holds whichever code getLang or setLang last produced; it is empty until one of them runs.
     */
    @Volatile private var current: String = ""

    private fun systemLang(): String {
        // The language tag gives current codes ("he", "id") where language may give the legacy
        // ones ("iw", "in").
        val lang = Locale.getDefault().toLanguageTag().substringBefore('-')
        // A device code missing from LANGUAGES falls back to English, for example "sw-KE" gives
        // "sw", which becomes "en".
        return if (LANGUAGES.any { it.code == lang }) lang else "en"
    }

    /** Initializes the active language from prefs or system. */
    fun init(context: Context) {
        // Only primes current, since getLang already stores what it reads.
        getLang(context)
    }

    fun getLang(context: Context): String {
        val saved = context.getSharedPreferences("iptv_i18n_prefs", Context.MODE_PRIVATE)
            .getString("lang", null)
        // A saved code wins even when it is absent from LANGUAGES, in which case t falls through
        // to English text.
        current = saved ?: systemLang()
        return current
    }

    fun setLang(context: Context, code: String) {
        // SharedPreferences apply updates the in-memory map at once, so a later getLang already
        // sees this code.
        current = code
        context.getSharedPreferences("iptv_i18n_prefs", Context.MODE_PRIVATE)
            .edit().putString("lang", code).apply()
    }

    /** Returns the locale of the active language. */
    fun locale(context: Context): Locale = Locale(getLang(context))

    /**
     * Arabic and Hebrew are the right-to-left languages of LANGUAGES.
     */
    fun isRtl(context: Context): Boolean = getLang(context).let { it == "ar" || it == "he" }

    fun t(context: Context, key: String): String {
        val lang = getLang(context)
        // If "fr" lacks the key, the English text is used, and if English lacks it too, the raw
        // key is shown.
        return DICT[lang]?.get(key) ?: DICT["en"]?.get(key) ?: key
    }

    /** Applies translations to a view tree tagged with "i18n:key" / "i18n-hint:key". */
    fun apply(view: View) {
        val tag = view.tag as? String
        if (view is TextView && tag != null) {
            when {
                // "i18n-hint:" never starts with "i18n:" because of the hyphen, so these branches
                // cannot clash, and any other tag is ignored.
                tag.startsWith("i18n:") -> view.text = t(view.context, tag.removePrefix("i18n:"))
                tag.startsWith("i18n-hint:") -> view.hint = t(view.context, tag.removePrefix("i18n-hint:"))
            }
        }
        // Recurses depth-first into every child, so one call on a root view translates the whole
        // tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) apply(view.getChildAt(i))
    }
}
