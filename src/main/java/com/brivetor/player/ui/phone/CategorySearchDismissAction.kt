package com.brivetor.player.ui.phone

import f3.h_2

internal class CategorySearchDismissAction(
    private val dialog:   h_2,
    private val activity: PhoneBrowseActivity
) : () -> Unit {
    override fun invoke() {
        // Dismiss first, then reopen the category bottom sheet, as CategorySheetDismissAction
        // does.
        dialog.dismiss()
        activity.showCategoryBottomSheet()
    }
}
