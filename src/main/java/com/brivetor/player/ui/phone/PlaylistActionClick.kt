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
    val sheetState: Ref.BooleanRef,
    val tilPlsName: TextInputLayout,
    val tilPlsUrl:  TextInputLayout,
    val tilPlsEpg:  TextInputLayout,
    val btnSubmit:  TextView,
    val tvTitle:    TextView,
    val adapter:    AppCompatActivity,
    val mode:       Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Mode 0 selects the primary handler; every other value, not only 1, selects the secondary
        // one.
        when (mode) {
            0    -> PlaylistSheet.onPrimaryActionClick(sheetState, tilPlsName, tilPlsUrl, tilPlsEpg, btnSubmit, tvTitle, adapter, v)
            else -> PlaylistSheet.onSecondaryActionClick(sheetState, tilPlsName, tilPlsUrl, tilPlsEpg, btnSubmit, tvTitle, adapter, v)
        }
    }
}
