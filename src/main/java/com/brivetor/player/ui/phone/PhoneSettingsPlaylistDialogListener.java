/*
 * Dialog listener for one playlist's action menu. It forwards the clicked index to
 * onPlaylistActionSelected, together with the activity, that playlist and whether the playlist was
 * active when the listener was built.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import com.brivetor.player.data.PlaylistData;

public final class PhoneSettingsPlaylistDialogListener implements DialogInterface.OnClickListener {
    /**
     * Captured once and final, so if the playlist's active state changes while the dialog is open,
     * the handler still sees the old value.
     */
    public final boolean active;
    public final PlaylistData playlist;
    public final PhoneSettingsActivity activity;

    /**
     * The active flag and playlist are fixed at construction and forwarded with every selection.
     */
    public PhoneSettingsPlaylistDialogListener(PhoneSettingsActivity activity, PlaylistData playlistData, boolean active) {
        this.active = active;
        this.activity = activity;
        this.playlist = playlistData;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PhoneSettingsActivity.onPlaylistActionSelected(this.active, this.activity, this.playlist, dialog, which);
    }
}
