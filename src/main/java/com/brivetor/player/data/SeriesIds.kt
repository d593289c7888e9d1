/*
 * Turns each series from getSeriesOrNull into its seriesId as a string, or gives null if that
 * returns null.
 */
package com.brivetor.player.data

suspend fun XtreamClient.seriesIds(): List<String>? = getSeriesOrNull()?.map { it.seriesId.toString() }
