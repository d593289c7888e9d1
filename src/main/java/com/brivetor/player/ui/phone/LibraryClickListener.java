/*
 * Sends a click on the library screen to its back handler for kind 0 or its clear handler for any
 * other kind, each given the stored activity and clicked View.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class LibraryClickListener implements View.OnClickListener {
    public final int kind; public final PhoneLibraryActivity activity;
    public LibraryClickListener(PhoneLibraryActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneLibraryActivity.onBackClick(activity, view); break;
            default: PhoneLibraryActivity.onClearClick(activity, view); break;
        }
    }
}
