/*
 * A Gson type token for Any, so Gson builds plain maps, lists, strings, numbers or booleans.
 */
package com.brivetor.player.data

import com.google.gson.reflect.TypeToken

class ParseCachedType : TypeToken<Any>()
