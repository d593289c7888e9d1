/*
 * Sorts seasons in ascending order of seasonNumber, using that field's natural ordering.
 */
package com.brivetor.player.data

class SeasonNumberComparator : Comparator<XtreamSeriesSeason> {
    override fun compare(a: XtreamSeriesSeason, b: XtreamSeriesSeason) =
        a.seasonNumber.compareTo(b.seasonNumber)
}
