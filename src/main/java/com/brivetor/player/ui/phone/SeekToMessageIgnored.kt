package com.brivetor.player.ui.phone

// Message callback passed by seekToMs; ignores the message.
internal object SeekToMessageIgnored : (String) -> Unit { override fun invoke(message: String) {} }
