package com.brivetor.player.ui.phone

import android.app.Dialog
import android.view.View
import com.brivetor.player.data.EpgChannelItem
import com.brivetor.player.data.XtreamEpgListing
import com.brivetor.player.monetize.Ads
import com.brivetor.player.monetize.Billing
import kotlin.jvm.internal.Ref

/**
 * A single [View.OnClickListener] shared by several Phone* screens.
 * [mode] selects the handler; [payload], [outer] and [adapter] are the
 * values passed to it.
 */
class DispatchingClickListener(
    val mode: Int,
    val payload: Any,
    val outer: Any,
    val adapter: Any,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Each cast is checked only on click, so a mismatched payload, outer or adapter throws
        // ClassCastException then, not at construction. Any mode other than 0–2 reaches the PIN
        // cancel handler; its Function2 cast cannot check type arguments.
        when (mode) {
            0 -> PhoneBrowseActivity.PosterAdapter.onPosterClick(
                payload as PhoneBrowseActivity.PosterAdapter.VH,
                outer as PhoneBrowseActivity,
                adapter as PhoneBrowseActivity.PosterAdapter,
                v,
            )
            1 -> PhoneEpgActivity.onReminderClick(
                payload as EpgChannelItem,
                outer as XtreamEpgListing,
                adapter as PhoneEpgActivity,
                v,
            )
            2 -> PhoneMainActivity.onGiftClick(
                payload as Ads,
                outer as PhoneMainActivity,
                adapter as Billing,
                v,
            )
            else -> PhonePinDialogFragment.onCancelClicked(
                payload as Ref.BooleanRef,
                outer as Dialog,
                adapter as Function2<*, *, *>,
                v,
            )
        }
    }
}
