/*
 * Passes a dialog button press, with the dialog and the which code, to a static handler chosen by
 * kind. Kind 0 casts the activity to the library screen, and any other value casts it to the
 * paywall screen, so kind and activity must agree.
 */
package com.brivetor.player.ui.phone;

import androidx.appcompat.app.AppCompatActivity;
import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind; public final AppCompatActivity target;
    public DialogButtonListener(AppCompatActivity target, int kind) { this.kind = kind; this.target = target; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: PhoneLibraryActivity.onClearHistoryConfirmed((PhoneLibraryActivity) target, dialog, which); break;
            default: PhonePaywallActivity.onLoginDialogClick((PhonePaywallActivity) target, dialog, which); break;
        }
    }
}
