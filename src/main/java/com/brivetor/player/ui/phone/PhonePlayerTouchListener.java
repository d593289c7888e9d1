/*
 * Touch listener for the player screen. Kind 0 routes touches to onRootTouch and any other kind to
 * onLockOverlayTouch. The handler's boolean is returned unchanged, so the handler decides whether
 * the event is consumed.
 */
package com.brivetor.player.ui.phone;

import android.view.MotionEvent;
import android.view.View;

public final class PhonePlayerTouchListener implements View.OnTouchListener {
    public final PhonePlayerActivity activity;
    public final int kind;

    public PhonePlayerTouchListener(PhonePlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0: return PhonePlayerActivity.onRootTouch(this.activity, view, motionEvent);
            default: return PhonePlayerActivity.onLockOverlayTouch(this.activity, view, motionEvent);
        }
    }
}
