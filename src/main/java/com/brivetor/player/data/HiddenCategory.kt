/*
 * Plain value holding a category's id, display name and the tab string it belongs to.
 */
package com.brivetor.player.data

data class HiddenCategory(
    val id: String,
    val name: String,
    val tab: String
)
