/*
 * Lists the channel-list sort modes, each keyed by a string id.
 */
package com.brivetor.player.data

/** Kanal listesinin sıralama seçenekleri. */
enum class ChannelSortMode(val id: String) {
    DEFAULT("default"),
    AZ("az"),
    ZA("za");

    companion object {
        /**
         * Null or unknown ids, even "AZ" because matching is case-sensitive, yield DEFAULT.
         */
        fun fromId(id: String?): ChannelSortMode =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
