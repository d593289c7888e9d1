/*
 * Dispatches clicks on the main phone screen by kind: 0 runs the tile handler, 1 settings, and any
 * other value the playlist handler, each with the stored activity and clicked View.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final int kind; public final PhoneMainActivity activity;
    public MainClickListener(PhoneMainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneMainActivity.onTileClick(activity, view); break;
            case 1: PhoneMainActivity.onSettingsClick(activity, view); break;
            default: PhoneMainActivity.onPlaylistClick(activity, view); break;
        }
    }
}
