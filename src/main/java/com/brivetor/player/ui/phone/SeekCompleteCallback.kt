/*
 * Seek completion callback that does nothing when called.
 */
package com.brivetor.player.ui.phone

internal object SeekCompleteCallback : () -> Unit {
    override fun invoke() = Unit
}
