/*
 * Sorts EPG listings by start timestamp read as a Long, so a missing or unparsable value ranks as
 * 0.
 */
package com.brivetor.player.data

class FullEpgComparator : Comparator<XtreamEpgListing> {
    override fun compare(x: XtreamEpgListing, y: XtreamEpgListing) =
        (x.startTimestamp?.toLongOrNull() ?: 0L).compareTo(y.startTimestamp?.toLongOrNull() ?: 0L)
}
