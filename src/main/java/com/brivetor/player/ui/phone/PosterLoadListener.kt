package com.brivetor.player.ui.phone

import android.view.View
import r1.e_2
import r1.i_2
import r1.j
import r1.q_2

internal class PosterLoadListener(private val holder: PhoneBrowseActivity.PosterAdapter.VH) : i_2 {
    override fun onStart(request: j) {}
    override fun onSuccess(request: j, result: q_2) {}
    /**
     * Only an error changes the view by showing the fallback; start, success and cancel leave it
     * as is.
     */
    override fun onError(request: j, result: e_2) { holder.fallback.visibility = View.VISIBLE }
    override fun onCancel(request: j) {}
}
