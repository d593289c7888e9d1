package com.brivetor.player.ui.phone

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Hides the double-tap indicator once its animation has ended. */
class FlashDoubleTapListener(private val view: View) : AnimatorListenerAdapter() {
    /**
     * Also runs after a cancel, so the indicator never stays visible.
     */
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
