package com.brivetor.player.player

/**
 * Layout rectangle for one cell of the multiview.
 * `left`/`top` are pixel offsets relative to the parent container.
 * `width`/`height` are pixel dimensions.
 */
data class SlotRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
)
