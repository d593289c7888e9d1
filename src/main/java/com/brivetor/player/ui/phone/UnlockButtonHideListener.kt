/*
 * Animator listener that sets the activity's unlock button to GONE once the animation ends, so it
 * no longer takes layout space or receives taps.
 */
package com.brivetor.player.ui.phone

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class UnlockButtonHideListener(
    private val activity: PhonePlayerActivity,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        activity.btnUnlock.visibility = View.GONE
    }
}
