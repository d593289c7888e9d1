/*
 * Defines the category sort modes, each keyed by the id string that preferences store.
 */
package com.brivetor.player.data

enum class CategorySortMode(val id: String) {
    DEFAULT("default"),
    AZ("az"),
    ZA("za");

    companion object {
        /**
         * Null or unknown ids fall back to DEFAULT rather than failing.
         */
        fun fromId(id: String?): CategorySortMode =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
