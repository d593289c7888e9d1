/*
 * Plain value for one playlist entry, with a derived list of groups.
 */
package com.brivetor.player.data

data class M3UItem(
    val id: String,
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String = "Genel"
) {
    /**
     * Splits on semicolons, trims each part and drops blanks, so "Kids; Movies;" gives [Kids,
     * Movies] and an empty group gives [Genel].
     */
    val groups: List<String>
        get() = group.split(';').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("Genel") }
}
