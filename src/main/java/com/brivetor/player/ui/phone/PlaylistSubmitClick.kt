/*
 * Forwards the playlist sheet's submit tap, with every captured layout, view, the dialog and the
 * onSaved callback, to PlaylistSheet.onSubmitClick. Since isM3U is a Ref.BooleanRef rather than a
 * Boolean, the handler reads its value at click time, so tab changes made after this listener was
 * built still count.
 */
package com.brivetor.player.ui.phone

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.brivetor.player.data.PlaylistData
import kotlin.jvm.internal.Ref

/**
 * Click listener for the playlist sheet's submit button; forwards to
 * [PlaylistSheet.onSubmitClick].
 */
class PlaylistSubmitClick(
    val nameLayout: TextInputLayout,
    val urlLayout: TextInputLayout,
    val passwordLayout: TextInputLayout,
    val isM3U: Ref.BooleanRef,
    val userLayout: TextInputLayout,
    val submitButton: MaterialButton,
    val progressBar: ProgressBar,
    val activity: AppCompatActivity,
    val playlistData: PlaylistData?,
    val dialog: BottomSheetDialog,
    val onSaved: () -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The view tapped is passed last, after the captured values, in the order onSubmitClick
        // declares them.
        PlaylistSheet.onSubmitClick(
            nameLayout, urlLayout, passwordLayout, isM3U,
            userLayout, submitButton, progressBar, activity,
            playlistData, dialog, onSaved, v,
        )
    }
}
