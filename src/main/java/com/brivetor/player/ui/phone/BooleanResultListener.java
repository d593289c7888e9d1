/*
 * Forwards the Boolean from an activity-result launch to one of two static notification-permission
 * handlers, chosen by kind. The stored activity is cast to that screen's type, so kind must match
 * the activity passed in.
 */
package com.brivetor.player.ui.phone;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

public final class BooleanResultListener implements ActivityResultCallback<Boolean> {
    public final int kind; public final AppCompatActivity target;
    public BooleanResultListener(AppCompatActivity target, int kind) { this.kind = kind; this.target = target; }
    /**
     * Kind 0 goes to the EPG screen and any other kind to the player.
     */
    @Override public final void onActivityResult(Boolean result) {
        switch (kind) {
            case 0: PhoneEpgActivity.onNotifPermissionResult((PhoneEpgActivity) target, result); break;
            default: PhonePlayerActivity.onNotifPermissionResult((PhonePlayerActivity) target, result); break;
        }
    }
}
