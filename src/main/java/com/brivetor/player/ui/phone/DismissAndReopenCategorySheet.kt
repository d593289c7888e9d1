/*
 * Closes the given bottom sheet, then has the activity show the category bottom sheet again.
 */
package com.brivetor.player.ui.phone

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissAndReopenCategorySheet(
    private val dialog: BottomSheetDialog,
    private val activity: PhoneBrowseActivity,
) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
        activity.showCategoryBottomSheet()
    }
}
