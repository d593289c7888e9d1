package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamClient

/**
 * Both calls run one after the other on the caller's coroutine.
 */
internal suspend fun PhoneBrowseActivity.loadItems(client: XtreamClient) = run {
    // Snapshot categories so the adult filter is in place before items are fetched
    rememberAdultCats(fetchCategories())
    fetchItems(client)
}
