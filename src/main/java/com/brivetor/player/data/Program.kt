/*
 * Describes one program by its title, an optional description, and start and end times.
 */
package com.brivetor.player.data

data class Program(
    val title: String,
    val description: String? = null,
    val startTime: Long,
    val endTime: Long,
)
