/*
 * Dialog button listener for settings confirmations. Kind 0 forwards an unhide-all request and
 * kind 1 its confirmation, two separate steps. Any other kind forwards a logout confirmation.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

public final class PhoneSettingsConfirmListener implements DialogInterface.OnClickListener {
    public final PhoneSettingsActivity activity;
    public final int kind;

    public PhoneSettingsConfirmListener(PhoneSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: PhoneSettingsActivity.onUnhideAllRequested(this.activity, dialog, which); break;
            case 1: PhoneSettingsActivity.onUnhideAllConfirmed(this.activity, dialog, which); break;
            default: PhoneSettingsActivity.onLogoutConfirmed(this.activity, dialog, which); break;
        }
    }
}
