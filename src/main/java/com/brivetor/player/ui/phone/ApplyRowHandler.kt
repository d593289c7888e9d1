/*
 * Forwards each category row it receives to the activity's applyRow.
 */
package com.brivetor.player.ui.phone

internal class ApplyRowHandler(private val activity: PhoneBrowseActivity) : (PhoneBrowseActivity.CategoryRow) -> Unit {
    override fun invoke(row: PhoneBrowseActivity.CategoryRow) = activity.applyRow(row)
}
