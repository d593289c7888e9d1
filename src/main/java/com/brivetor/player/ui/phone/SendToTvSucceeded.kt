package com.brivetor.player.ui.phone

import com.google.gson.JsonObject
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.ApiService

/** Delivers a payload to a TV. True only if there is an access token and the send request succeeded. */
internal fun PhonePlayerActivity.sendToTvSucceeded(body: JsonObject): Boolean {
    // Without a stored access token no request is sent and the result is false.
    val access = AccountSync.getAccessToken(this) ?: return false
    return ApiService().sendToTv(access, body).isSuccess
}
