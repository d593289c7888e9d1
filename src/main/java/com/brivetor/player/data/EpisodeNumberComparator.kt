/*
 * Sorts episodes in ascending order of episodeNum, using that field's natural ordering.
 */
package com.brivetor.player.data

class EpisodeNumberComparator : Comparator<XtreamEpisode> {
    override fun compare(a: XtreamEpisode, b: XtreamEpisode) =
        a.episodeNum.compareTo(b.episodeNum)
}
