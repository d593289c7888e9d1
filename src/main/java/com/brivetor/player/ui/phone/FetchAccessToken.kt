package com.brivetor.player.ui.phone

import com.brivetor.player.data.AccountSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the current access token on an IO thread. */
internal suspend fun PhoneSettingsActivity.fetchAccessToken(): String? =
    withContext(Dispatchers.IO) { AccountSync.getAccessToken(applicationContext) }
