/*
 * Lets one listener class serve several settings, browse and player dialogs: the constructor
 * captures up to three objects, and the int kind decides both which static handler runs and how
 * those objects are cast. The casts happen only when the user clicks, so a wrong combination fails
 * then with a ClassCastException. Generic element types are not checked by these casts.
 */
package com.brivetor.player.ui.phone

import android.content.DialogInterface
import android.widget.EditText
import com.brivetor.player.data.ChannelSortMode
import com.brivetor.player.data.TvDevice
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

// Routes a dialog click to the handler selected by kind, passing the captured arguments.
class DialogClickDispatcher(
    val kind: Int,
    val target: Any,
    val arg1: Any,
    val arg2: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Kinds 3 and 4 take the activity from arg1 and a list or array from target, the reverse
        // of kinds 1 and 2.
        when (kind) {
            // A TV picker: the chosen TV of the list gets the payload.
            0 -> (target as PhonePlayerActivity).deliverToTv(
                ((arg1 as List<*>)[which] as TvDevice).id,
                arg2 as JsonObject
            )
            // The dialog and raw position are passed through unchanged for the handler to
            // interpret.
            1 -> PhoneSettingsActivity.onLiveFormatSelected(
                target as PhoneSettingsActivity,
                arg1 as Array<String>,
                arg2 as Ref.ObjectRef<*>,
                dialog, which
            )
            2 -> PhoneSettingsActivity.onEpgOffsetSelected(
                target as PhoneSettingsActivity,
                arg1 as List<*>,
                arg2 as Ref.ObjectRef<*>,
                dialog, which
            )
            3 -> PhoneBrowseActivity.onSortChannelSelected(
                target as List<ChannelSortMode>,
                arg1 as PhoneBrowseActivity,
                arg2 as String,
                dialog, which
            )
            // Any kind not matched here, negative values included, reaches the custom EPG save
            // handler.
            4 -> PhoneSettingsActivity.onEngineSelected(
                target as Array<String>,
                arg1 as PhoneSettingsActivity,
                arg2 as Array<String>,
                dialog, which
            )
            else -> PhoneSettingsActivity.onCustomEpgSaved(
                target as EditText,
                arg1 as PhoneSettingsActivity,
                arg2 as String,
                dialog, which
            )
        }
    }
}
