/*
 * Pairs a list of EPG channel items with an updatedAt timestamp.
 */
package com.brivetor.player.data

data class EpgCacheRecord(
    val updatedAt: Long,
    val channels: List<EpgChannelItem>
)
