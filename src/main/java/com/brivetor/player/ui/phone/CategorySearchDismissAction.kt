/*
 * Dismisses the given bottom sheet dialog first and only then asks the activity to show its
 * category bottom sheet, so one sheet replaces the other.
 */
package com.brivetor.player.ui.phone

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CategorySearchDismissAction(
    private val dialog:   BottomSheetDialog,
    private val activity: PhoneBrowseActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.showCategoryBottomSheet()
    }
}
