/*
 * Dispatches the login screen's button clicks to five static handlers by kind: submit, Google
 * sign-in, forgot password, sign-mode toggle and, for 4 or any other value, manual-mode toggle.
 * Each handler receives the stored activity and the clicked View.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final int kind; public final PhoneLoginActivity activity;
    public LoginClickListener(PhoneLoginActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneLoginActivity.onSubmitClick(activity, view); break;
            case 1: PhoneLoginActivity.onGoogleClick(activity, view); break;
            case 2: PhoneLoginActivity.openForgotPassword(activity, view); break;
            case 3: PhoneLoginActivity.toggleSignMode(activity, view); break;
            default: PhoneLoginActivity.toggleManualMode(activity, view); break;
        }
    }
}
