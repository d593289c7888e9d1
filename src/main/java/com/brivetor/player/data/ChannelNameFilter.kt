package com.brivetor.player.data

import android.content.Context

/**
 * Kanal adlarındaki anlamsız önekleri (örn. "[TR]", "(TR)", "TR:", "FHD |", "VIP -")
 * temizleyen genel/evrensel bir filtre.
 *
 * Varsayılan olarak KAPALI; yalnızca [clean] çağrılan kanal adlarında uygulanır.
 */
object ChannelNameFilter {

    const val PREF_CLEAN_PREFIXES = "clean_prefixes"

    /** Parantez içindeki etiketler, "XX:"/"XX|" benzeri kısa önekler ve yaygın
     * kalite/etiket önekleri tek bir regexte. */
    private val PREFIX = Regex(
        "^(\\s*(\\[[^\\]]+\\]|\\([^)]+\\)|[A-Za-z0-9ğüşıöçĞÜŞİÖÇ+]{1,5}\\s*[:|–•-]" +
        "|(?:FHD|UHD|QHD|4K|HD|SD|HEVC|H\\.?265|RAW|VIP|PREMIUM|BACKUP)\\b\\s*[:|–•-]?)\\s*)+"
    )

    /**
     * Volatile so that a value written by load on one thread is seen by clean on others. There is
     * no locking, so the last write wins.
     */
    @Volatile
    var enabled: Boolean = false

    /**
     * A missing key reads as false, so the filter stays off until the preference is saved as true.
     */
    fun load(context: Context) {
        enabled = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            .getBoolean(PREF_CLEAN_PREFIXES, false)
    }

    /** Filtre açıkken ad başındaki önekleri temizler; boş kalırsa/kapalıyken dokunmaz. */
    fun clean(raw: String): String {
        if (!enabled || raw.isEmpty()) return raw
        // The trailing + strips stacked prefixes, so "[TR] FHD | Kanal" becomes "Kanal".
        val cleaned = PREFIX.replace(raw, "").trim()
        // If the whole name was prefixes (e.g. "VIP -"), the raw text is returned, so the result
        // is never empty.
        return cleaned.ifEmpty { raw }
    }
}
