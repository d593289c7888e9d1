/*
 * Dialog button listener for the player's dialogs, passing the activity, the dialog and the which
 * index. Kind 0 handles a speed choice and kind 1 a speed-dialog cancel. Any other kind handles an
 * error-dialog dismissal.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

public final class PhonePlayerDialogListener implements DialogInterface.OnClickListener {
    public final PhonePlayerActivity activity;
    public final int kind;

    public PhonePlayerDialogListener(PhonePlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: PhonePlayerActivity.onSpeedSelected(this.activity, dialog, which); break;
            case 1: PhonePlayerActivity.onSpeedDialogCancel(this.activity, dialog, which); break;
            default: PhonePlayerActivity.onErrorDismiss(this.activity, dialog, which); break;
        }
    }
}
