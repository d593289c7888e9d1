/*
 * Row-select callback that passes each chosen category row to the activity's applyRow.
 */
package com.brivetor.player.ui.phone

internal class CategoryRowSelectHandler(private val activity: PhoneBrowseActivity) : (PhoneBrowseActivity.CategoryRow) -> Unit {
    override fun invoke(row: PhoneBrowseActivity.CategoryRow) = activity.applyRow(row)
}
