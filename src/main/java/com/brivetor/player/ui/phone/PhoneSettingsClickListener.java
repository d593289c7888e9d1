/*
 * Click listener for settings buttons. Kind 0 opens the account page and kind 1 goes to the
 * subscription handler. Any other kind goes to the back-button handler.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class PhoneSettingsClickListener implements View.OnClickListener {
    public final PhoneSettingsActivity activity;
    public final int kind;

    public PhoneSettingsClickListener(PhoneSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: PhoneSettingsActivity.openAccountPage(this.activity, it); break;
            case 1: PhoneSettingsActivity.onSubscriptionClicked(this.activity, it); break;
            default: PhoneSettingsActivity.onBackButtonClicked(this.activity, it); break;
        }
    }
}
