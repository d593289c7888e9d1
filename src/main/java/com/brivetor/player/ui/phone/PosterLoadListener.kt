/*
 * Coil listener for a poster cell that reacts only to errors, by making the holder's fallback view
 * visible. Start, success and cancel are ignored, so nothing here hides the fallback again.
 */
package com.brivetor.player.ui.phone

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class PosterLoadListener(private val holder: PhoneBrowseActivity.PosterAdapter.VH) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
    override fun onError(request: ImageRequest, result: ErrorResult) { holder.fallback.visibility = View.VISIBLE }
    override fun onCancel(request: ImageRequest) {}
}
