package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamEpgListing

/**
 * Forwards each listing unchanged to the activity's onEpgReminderClick.
 */
internal class InitViewsEpgReminderClick(private val receiver: PhonePlayerActivity) : (XtreamEpgListing) -> Unit { override fun invoke(p1: XtreamEpgListing) = receiver.onEpgReminderClick(p1) }
