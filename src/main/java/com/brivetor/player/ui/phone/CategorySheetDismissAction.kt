package com.brivetor.player.ui.phone

import f3.h_2

internal class CategorySheetDismissAction(
    private val dialog:   h_2,
    private val activity: PhoneBrowseActivity
) : () -> Unit {
    override fun invoke() {
        // Close this dialog before reopening the bottom sheet, so both are never shown together.
        dialog.dismiss()
        activity.showCategoryBottomSheet()
    }
}
