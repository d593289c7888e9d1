package com.brivetor.player.data

/**
 * Sorts map entries by client.seasonNumberOf(key). A null result sorts first under compareValues.
 */
class SeasonKeyComparator<V>(private val client: XtreamClient) : Comparator<Map.Entry<String, V>> {
    override fun compare(w: Map.Entry<String, V>, x: Map.Entry<String, V>): Int =
        compareValues(client.seasonNumberOf(w.key), client.seasonNumberOf(x.key))
}
