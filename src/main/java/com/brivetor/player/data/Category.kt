package com.brivetor.player.data

/**
 * A category of channels with its item count.
 */
data class Category(
    val id: String,
    val name: String,
    val type: ChannelType,
    val count: Int = 0
)
