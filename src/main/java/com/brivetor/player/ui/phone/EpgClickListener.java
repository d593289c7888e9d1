/*
 * Sends a click on the EPG screen to its back handler for kind 0 or its refresh handler for any
 * other kind, passing the stored activity and clicked View.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class EpgClickListener implements View.OnClickListener {
    public final int kind; public final PhoneEpgActivity activity;
    public EpgClickListener(PhoneEpgActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneEpgActivity.onBackClick(activity, view); break;
            default: PhoneEpgActivity.onRefreshClick(activity, view); break;
        }
    }
}
