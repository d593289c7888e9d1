package com.brivetor.player.ui.phone

// Message callback passed by seekToMs; ignores the message.
internal object SeekToLogger : (String) -> Unit { override fun invoke(p1: String) {} }
