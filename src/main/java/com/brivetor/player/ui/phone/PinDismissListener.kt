package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.os.Handler
import kotlin.jvm.internal.Ref

// Forwards a dialog dismissal to PhonePinDialogFragment with the captured handler and reference.
class PinDismissListener(
    val ref: Ref.ObjectRef<Runnable?>,
    val handler: Handler
) : DialogInterface.OnDismissListener {
    /**
     * The dismissal is passed on together with the handler and reference captured at construction.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        PhonePinDialogFragment.onDialogDismissed(handler, ref, dialog)
    }
}
