package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import com.brivetor.player.data.PlaylistData;

public final class PhoneSettingsPlaylistDialogListener implements DialogInterface.OnClickListener {
    public final boolean flag;
    public final PlaylistData playlist;
    public final PhoneSettingsActivity activity;

    /**
     * The flag and playlist are fixed at construction and forwarded with every selection.
     */
    public PhoneSettingsPlaylistDialogListener(PhoneSettingsActivity activity, PlaylistData playlistData, boolean z) {
        this.flag = z;
        this.activity = activity;
        this.playlist = playlistData;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        PlaylistData playlistData = this.playlist;
        // The chosen index travels with the dialog.
        PhoneSettingsActivity.onPlaylistActionSelected(this.flag, this.activity, playlistData, d, i);
    }
}
