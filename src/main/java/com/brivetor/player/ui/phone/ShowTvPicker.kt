/*
 * Fetches the user's linked TVs on the IO dispatcher, then shows a toast for a failure or for no
 * TVs, delivers straight away when there is one, or opens a picker dialog when there are several.
 */
package com.brivetor.player.ui.phone

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.ApiService
import com.brivetor.player.data.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lists the user's TVs and delivers [body] to the chosen one. */
internal suspend fun PhonePlayerActivity.showTvPicker(body: JsonObject) {
    val tvs = withContext(Dispatchers.IO) {
        // A missing token and a failed request both give null, which leads to the failure toast.
        AccountSync.getAccessToken(this@showTvPicker)?.let { ApiService().listTvs(it).getOrNull() }
    }
    // Skip UI work if the activity closed during the request.
    if (isFinishing) return
    when {
        tvs == null -> Toast.makeText(this, I18n.t(this, "send_tv_failed"), Toast.LENGTH_LONG).show()
        tvs.isEmpty() -> Toast.makeText(this, I18n.t(this, "no_tv_linked"), Toast.LENGTH_LONG).show()
        tvs.size == 1 -> deliverToTv(tvs[0].id, body)
        else -> AlertDialog.Builder(this)
            .setTitle(I18n.t(this, "send_to_tv"))
            .setItems(tvs.map { it.friendlyName ?: "TV" }.toTypedArray()) { _, which -> deliverToTv(tvs[which].id, body) }
            .show()
    }
}
