package com.brivetor.player.ui.phone

import android.widget.Toast
import com.brivetor.player.data.I18n

/** Shows a confirmation once the PIN has been updated. */
internal class PinUpdateCallback(private val activity: PhoneSettingsActivity) : (Boolean, String) -> Unit {
    override fun invoke(updated: Boolean, @Suppress("UNUSED_PARAMETER") value: String) {
        // Nothing is shown when updated is false, and the value argument is always ignored.
        if (updated) Toast.makeText(activity, I18n.t(activity, "pin_updated"), Toast.LENGTH_SHORT).show()
    }
}
