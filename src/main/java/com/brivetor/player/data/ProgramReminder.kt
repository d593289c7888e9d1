/*
 * Carries what a program reminder needs: an id, channel details and the program title, with start
 * and stop times in epoch seconds.
 */
package com.brivetor.player.data

data class ProgramReminder(
    val id: String,
    val channelId: String,
    val channelName: String,
    val channelLogo: String? = null,
    val streamUrl: String? = null,
    val programTitle: String,
    val startSec: Long,
    val stopSec: Long,
)
