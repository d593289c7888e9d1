/*
 * A Gson type token that keeps the full List<XtreamSeries> type at runtime for deserializing.
 */
package com.brivetor.player.data

import com.google.gson.reflect.TypeToken

class SeriesType : TypeToken<List<XtreamSeries>>()
