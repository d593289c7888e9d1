/*
 * Turns each stream from getVodStreamsOrNull into its streamIdString, or gives null if that
 * returns null.
 */
package com.brivetor.player.data

suspend fun XtreamClient.vodStreamIds(): List<String>? = getVodStreamsOrNull()?.map { it.streamIdString }
