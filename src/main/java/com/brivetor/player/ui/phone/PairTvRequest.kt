/*
 * Sends the pairing code with the current access token and active playlist to ApiService, then
 * shows the result on the main thread.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.ApiService
import com.brivetor.player.data.PlaylistManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PhoneSettingsActivity.pairTv(code: String) {
    val access     = AccountSync.getAccessToken(applicationContext)
    val playlist   = PlaylistManager.activePlaylist(applicationContext)
    val res        = ApiService().pairTv(code, access, playlist)
    // Toasts need the UI thread.
    withContext(Dispatchers.Main) {
        showPairTvResult(res)
    }
}
