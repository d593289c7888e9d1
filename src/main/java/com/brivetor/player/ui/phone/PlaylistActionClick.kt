package com.brivetor.player.ui.phone

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards to one of two [PlaylistSheet] handlers,
 * chosen by [mode].
 */
class PlaylistActionClick(
    val isM3U:      Ref.BooleanRef,
    val tilUrl:     TextInputLayout,
    val tilUser:    TextInputLayout,
    val tilPass:    TextInputLayout,
    val tabXtream:  TextView,
    val tabM3U:     TextView,
    val activity:   AppCompatActivity,
    val mode:       Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Mode 0 selects the Xtream tab; every other value, not only 1, selects the M3U tab.
        when (mode) {
            0    -> PlaylistSheet.onXtreamTabClick(isM3U, tilUrl, tilUser, tilPass, tabXtream, tabM3U, activity, v)
            else -> PlaylistSheet.onM3uTabClick(isM3U, tilUrl, tilUser, tilPass, tabXtream, tabM3U, activity, v)
        }
    }
}
