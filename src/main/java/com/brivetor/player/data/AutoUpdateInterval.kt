package com.brivetor.player.data

/**
 * Auto-refresh interval; [fromId] falls back to [HOURS_24] for unknown ids.
 */
enum class AutoUpdateInterval(val id: String, val hours: Int) {
    /**
     * hours is 0 here and -1 for MANUAL; neither is a period, so check the entry before using
     * hours.
     */
    ON_LAUNCH("launch", 0),
    HOURS_12("12h", 12),
    HOURS_24("24h", 24),
    MANUAL("manual", -1);

    companion object {
        /**
         * Null and unknown ids both give HOURS_24.
         */
        fun fromId(id: String?): AutoUpdateInterval =
            entries.firstOrNull { it.id == id } ?: HOURS_24
    }
}
