/*
 * Hands a row to the activity's promptHideCategory along with a callback that dismisses this sheet
 * and reopens the category sheet; it returns true for every row.
 */
package com.brivetor.player.ui.phone

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class HideCategoryRowListener(
    private val activity: PhoneBrowseActivity,
    private val dialog: BottomSheetDialog,
) : (PhoneBrowseActivity.CategoryRow) -> Boolean {

    override fun invoke(row: PhoneBrowseActivity.CategoryRow): Boolean {
        activity.promptHideCategory(row, DismissAndReopenCategorySheet(dialog, activity))
        return true
    }
}
