package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamEpgListing

/**
 * Forwards each listing unchanged to the activity's onEpgClick.
 */
internal class EpgListingClickHandler(private val receiver: PhonePlayerActivity) : (XtreamEpgListing) -> Unit { override fun invoke(listing: XtreamEpgListing) = receiver.onEpgClick(listing) }
