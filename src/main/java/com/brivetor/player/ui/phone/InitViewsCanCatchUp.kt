package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamEpgListing

/** EPG adapter policy callbacks — route to the activity. */
internal class InitViewsCanCatchUp(private val receiver: PhonePlayerActivity) :
    (XtreamEpgListing) -> Boolean { override fun invoke(p1: XtreamEpgListing) = receiver.canCatchUp(p1) }
