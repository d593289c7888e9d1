/*
 * A Gson type token that keeps the full List<XtreamStream> type at runtime for deserializing.
 */
package com.brivetor.player.data

import com.google.gson.reflect.TypeToken

class LiveStreamsType : TypeToken<List<XtreamStream>>()
