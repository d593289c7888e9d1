package com.brivetor.player.ui.phone;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

public final class LoginSettingsClickListener implements View.OnClickListener {
    public final int kind; public final AlertDialog target;
    public LoginSettingsClickListener(AlertDialog target, int kind) { this.kind = kind; this.target = target; }
    @Override public final void onClick(View view) {
        // Both handlers take the same AlertDialog target. Kind 0 is the login dialog and any other the
        // settings one.
        switch (kind) {
            case 0: PhoneLoginActivity.dismissForgotDialog(target, view); break;
            default: PhoneSettingsActivity.dismissPasswordDialog(target, view); break;
        }
    }
}
