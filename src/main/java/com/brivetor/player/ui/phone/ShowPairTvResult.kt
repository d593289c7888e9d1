/*
 * Reports a TV pairing result in a long toast, for success or failure.
 */
package com.brivetor.player.ui.phone

import android.widget.Toast
import com.brivetor.player.data.I18n

internal fun PhoneSettingsActivity.showPairTvResult(res: Result<*>) {
    if (res.isFailure)
        // A null exception message leaves the error label followed by ": ".
        Toast.makeText(this, I18n.t(this, "pair_tv_error") + ": " + (res.exceptionOrNull()?.message ?: ""), Toast.LENGTH_LONG).show()
    else
        Toast.makeText(this, I18n.t(this, "pair_tv_success"), Toast.LENGTH_LONG).show()
}
