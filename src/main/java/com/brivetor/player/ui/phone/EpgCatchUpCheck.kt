package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamEpgListing

/** EPG adapter policy callbacks — route to the activity. */
internal class EpgCatchUpCheck(private val receiver: PhonePlayerActivity) :
    (XtreamEpgListing) -> Boolean { override fun invoke(listing: XtreamEpgListing) = receiver.canCatchUp(listing) }
