/*
 * Sorts map entries in ascending order of the value that client.seasonNumberOf returns for each
 * entry's key, so ordering follows that client method.
 */
package com.brivetor.player.data

class SeasonKeyComparator<V>(private val client: XtreamClient) : Comparator<Map.Entry<String, V>> {
    override fun compare(a: Map.Entry<String, V>, b: Map.Entry<String, V>): Int =
        compareValues(client.seasonNumberOf(a.key), client.seasonNumberOf(b.key))
}
