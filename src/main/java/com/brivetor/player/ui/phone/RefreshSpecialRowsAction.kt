/*
 * No-argument callback that triggers the activity's refreshSpecialRows each time it is invoked.
 */
package com.brivetor.player.ui.phone

internal class RefreshSpecialRowsAction(private val activity: PhoneBrowseActivity) : () -> Unit {
    override fun invoke() = activity.refreshSpecialRows()
}
