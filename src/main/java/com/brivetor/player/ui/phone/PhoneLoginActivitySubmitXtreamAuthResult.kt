/*
 * Passes the outcome of the given client's authenticate call straight back to the caller.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.data.XtreamClient

private suspend fun submitXtreamAuthResult(client: XtreamClient): Result<Any?> {
    return client.authenticate()
}
