/*
 * Plain value for one library entry; only id, name and url have no defaults.
 */
package com.brivetor.player.data

data class LibraryItem(
    val id: String,
    val name: String,
    val logo: String? = null,
    val url: String,
    val category: String = "",
    val streamType: String? = null,
    val timestamp: Long = 0L
)
