/*
 * Plain value pairing a group name with a count.
 */
package com.brivetor.player.data

data class M3UGroup(
    val name: String,
    val count: Int
)
