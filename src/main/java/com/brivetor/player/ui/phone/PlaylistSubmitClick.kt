package com.brivetor.player.ui.phone

import android.view.View
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.brivetor.player.data.PlaylistData
import C5.a_2
import f3.h_2
import i.j
import kotlin.jvm.internal.n_2

/**
 * Click listener for the playlist sheet's submit button; forwards to
 * [PlaylistSheet.onSubmitClick].
 */
class PlaylistSubmitClick(
    val nameLayout: TextInputLayout,
    val urlLayout: TextInputLayout,
    val passwordLayout: TextInputLayout,
    val sheetStateRef: n_2,
    val epgLayout: TextInputLayout,
    val submitButton: MaterialButton,
    val progressBar: ProgressBar,
    val controller: j,
    val playlistData: PlaylistData,
    val apiService: h_2,
    val callback: a_2,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Arguments go through positionally. Four are TextInputLayouts, so swapping two would
        // still compile yet feed the wrong field; the order must follow onSubmitClick's
        // parameters.
        PlaylistSheet.onSubmitClick(
            nameLayout, urlLayout, passwordLayout, sheetStateRef,
            epgLayout, submitButton, progressBar, controller,
            playlistData, apiService, callback, v,
        )
    }
}
