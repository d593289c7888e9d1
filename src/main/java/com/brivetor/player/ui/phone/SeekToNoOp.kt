package com.brivetor.player.ui.phone

// No-op callback passed by seekToMs.
internal object SeekToNoOp : () -> Unit { override fun invoke() {} }
