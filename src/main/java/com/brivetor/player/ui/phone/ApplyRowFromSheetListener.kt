/*
 * Callback taking a picked CategoryRow: the bottom sheet is dismissed before the activity applies
 * the row through applyRow.
 */
package com.brivetor.player.ui.phone

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ApplyRowFromSheetListener(
    private val dialog: BottomSheetDialog,
    private val activity: PhoneBrowseActivity,
) : (PhoneBrowseActivity.CategoryRow) -> Unit {

    override fun invoke(row: PhoneBrowseActivity.CategoryRow) {
        dialog.dismiss()
        activity.applyRow(row)
    }
}
