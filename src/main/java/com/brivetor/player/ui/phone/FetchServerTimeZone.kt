package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the provider's server time zone on the IO dispatcher. */
internal suspend fun fetchServerTimeZone(api: XtreamClient) =
        withContext(Dispatchers.IO) { api.getServerTimeZone() }
