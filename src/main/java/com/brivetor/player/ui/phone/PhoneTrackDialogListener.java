/*
 * Dialog listener for the player's track pickers that forwards the chosen index, dialog, activity
 * and track list to PhonePlayerActivity.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class PhoneTrackDialogListener implements DialogInterface.OnClickListener {
    public final ArrayList list;
    public final PhonePlayerActivity activity;
    public final int kind;

    /**
     * Parameter order alone picks the kind: passing the list first gives kind 0, audio tracks.
     */
    public PhoneTrackDialogListener(ArrayList list, PhonePlayerActivity activity) {
        this.kind = 0;
        this.list = list;
        this.activity = activity;
    }

    /**
     * Passing the activity first gives kind 1, subtitle tracks, so swapping the arguments silently
     * changes which handler runs.
     */
    public PhoneTrackDialogListener(PhonePlayerActivity activity, ArrayList list) {
        this.kind = 1;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: PhonePlayerActivity.onAudioTrackSelected(which, dialog, this.activity, this.list); break;
            default: PhonePlayerActivity.onSubtitleTrackSelected(which, dialog, this.activity, this.list); break;
        }
    }
}
