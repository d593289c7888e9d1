/*
 * A Gson type token that keeps the full List<XtreamCategory> type at runtime despite generic
 * erasure.
 */
package com.brivetor.player.data

import com.google.gson.reflect.TypeToken

class LiveCategoriesType : TypeToken<List<XtreamCategory>>()
