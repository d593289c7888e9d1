package com.brivetor.player.ui.phone

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import i.j
import kotlin.jvm.internal.n_2

/**
 * Click listener that forwards to one of two [PlaylistSheet] handlers,
 * chosen by [mode].
 */
class PlaylistActionClick(
    val sheetState: n_2,
    val tilPlsName: TextInputLayout,
    val tilPlsUrl:  TextInputLayout,
    val tilPlsEpg:  TextInputLayout,
    val btnSubmit:  TextView,
    val tvTitle:    TextView,
    val adapter:    j,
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
