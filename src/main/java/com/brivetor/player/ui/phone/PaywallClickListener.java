/*
 * Dispatches clicks on the paywall screen by kind: 0 runs buy, 1 restore, and any other value
 * close. Each handler gets the stored activity and the clicked View.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class PaywallClickListener implements View.OnClickListener {
    public final int kind; public final PhonePaywallActivity activity;
    public PaywallClickListener(PhonePaywallActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhonePaywallActivity.onBuyClick(activity, view); break;
            case 1: PhonePaywallActivity.onRestoreClick(activity, view); break;
            default: PhonePaywallActivity.onCloseClick(activity, view); break;
        }
    }
}
