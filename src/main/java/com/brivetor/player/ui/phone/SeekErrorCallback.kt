/*
 * Seek error callback that ignores the reason string and does nothing.
 */
package com.brivetor.player.ui.phone

internal object SeekErrorCallback : (String) -> Unit {
    override fun invoke(reason: String) = Unit
}
