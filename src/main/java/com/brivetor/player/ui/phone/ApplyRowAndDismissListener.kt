/*
 * Row-selection callback for a category bottom sheet: it dismisses the sheet first, then passes
 * the chosen CategoryRow to applyRow.
 */
package com.brivetor.player.ui.phone

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ApplyRowAndDismissListener(
    private val dialog: BottomSheetDialog,
    private val activity: PhoneBrowseActivity,
) : (PhoneBrowseActivity.CategoryRow) -> Unit {

    override fun invoke(row: PhoneBrowseActivity.CategoryRow) {
        dialog.dismiss()
        activity.applyRow(row)
    }
}
