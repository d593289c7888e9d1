/*
 * Sorts EPG listings by start timestamp parsed as Long, counting null or non-numeric values as 0.
 */
package com.brivetor.player.data

class AllEpgComparator : Comparator<XtreamEpgListing> {
    override fun compare(a: XtreamEpgListing, b: XtreamEpgListing) =
        (a.startTimestamp?.toLongOrNull() ?: 0L).compareTo(b.startTimestamp?.toLongOrNull() ?: 0L)
}
