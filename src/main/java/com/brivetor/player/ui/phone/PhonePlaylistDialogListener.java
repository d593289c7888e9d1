/*
 * Dialog listener for libVLC track pickers that hands the chosen index, the MediaPlayer and the
 * list behind the dialog to PhonePlayerActivity. Kind 0 handles an audio track choice and any
 * other kind a subtitle choice.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.videolan.libvlc.MediaPlayer;

public final class PhonePlaylistDialogListener implements DialogInterface.OnClickListener {
    public final MediaPlayer player;
    /**
     * Raw list, so its element type is whatever the receiving handler expects.
     */
    public final ArrayList list;
    public final int kind;

    public PhonePlaylistDialogListener(MediaPlayer player, ArrayList list, int kind) {
        this.kind = kind;
        this.player = player;
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: PhonePlayerActivity.onVlcAudioTrackSelected(this.player, this.list, dialog, which); break;
            default: PhonePlayerActivity.onVlcSubtitleSelected(this.player, this.list, dialog, which); break;
        }
    }
}
