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
 * [mode] selects the handler; [first], [second] and [third] are the
 * values passed to it.
 */
class DispatchingClickListener(
    val mode: Int,
    val first: Any,
    val second: Any,
    val third: Any,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Each cast is checked only on click, so a mismatched first, second or third value throws
        // ClassCastException then, not at construction. Any mode other than 0–2 reaches the PIN
        // cancel handler; its Function2 cast cannot check type arguments.
        when (mode) {
            0 -> PhoneBrowseActivity.PosterAdapter.onPosterClick(
                first as PhoneBrowseActivity.PosterAdapter.VH,
                second as PhoneBrowseActivity,
                third as PhoneBrowseActivity.PosterAdapter,
                v,
            )
            1 -> PhoneEpgActivity.onReminderClick(
                first as EpgChannelItem,
                second as XtreamEpgListing,
                third as PhoneEpgActivity,
                v,
            )
            2 -> PhoneMainActivity.onGiftClick(
                first as Ads,
                second as PhoneMainActivity,
                third as Billing,
                v,
            )
            else -> PhonePinDialogFragment.onCancelClicked(
                first as Ref.BooleanRef,
                second as Dialog,
                third as Function2<*, *, *>,
                v,
            )
        }
    }
}
