/*
 * Close-button click listener shared by a bottom sheet, the search screen and the tip screen. The
 * target field holds the single object the chosen handler needs.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class PhoneRouteClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    /**
     * The kind comes before the target here, unlike most listeners in this package, which take the
     * activity first.
     */
    public PhoneRouteClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            // Kind 0 expects a BottomSheetDialog, kind 1 a PhoneSearchActivity, and anything else a
            // PhoneTipActivity.
            case 0: PhoneBrowseActivity.onSheetCloseClick((BottomSheetDialog) this.target, v); break;
            case 1: PhoneSearchActivity.onCloseClick((PhoneSearchActivity) this.target, v); break;
            default: PhoneTipActivity.onCloseClick((PhoneTipActivity) this.target, v); break;
        }
    }
}
