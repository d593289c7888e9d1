/*
 * Passes a clicked item position straight to the activity's onItemClick.
 */
package com.brivetor.player.ui.phone

internal class ItemClickHandler(private val activity: PhoneBrowseActivity) : (Int) -> Unit {
    override fun invoke(position: Int) = activity.onItemClick(position)
}
