/*
 * Passes a focused item position straight to the activity's onItemFocus.
 */
package com.brivetor.player.ui.phone

internal class ItemFocusHandler(private val activity: PhoneBrowseActivity) : (Int) -> Unit {
    override fun invoke(position: Int) = activity.onItemFocus(position)
}
