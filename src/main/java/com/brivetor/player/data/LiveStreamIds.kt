/*
 * Turns each stream from getLiveStreamsOrNull into its streamIdString, or gives null if that call
 * returns null.
 */
package com.brivetor.player.data

suspend fun XtreamClient.liveStreamIds(): List<String>? = getLiveStreamsOrNull()?.map { it.streamIdString }
