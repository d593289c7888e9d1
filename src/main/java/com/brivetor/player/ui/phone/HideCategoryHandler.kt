/*
 * Row callback that asks the activity to prompt hiding that category, then returns true to report
 * the event as handled.
 */
package com.brivetor.player.ui.phone

internal class HideCategoryHandler(private val activity: PhoneBrowseActivity) : (PhoneBrowseActivity.CategoryRow) -> Boolean {
    override fun invoke(row: PhoneBrowseActivity.CategoryRow): Boolean {
        activity.promptHideCategory(row)
        return true
    }
}
