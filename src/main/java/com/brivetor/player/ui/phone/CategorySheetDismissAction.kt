/*
 * Dismisses the given bottom sheet dialog, then asks the activity to show its category bottom
 * sheet, so the category sheet takes this dialog's place.
 */
package com.brivetor.player.ui.phone

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CategorySheetDismissAction(
    private val dialog:   BottomSheetDialog,
    private val activity: PhoneBrowseActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.showCategoryBottomSheet()
    }
}
