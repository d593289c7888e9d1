/*
 * Shared click listener for the phone player's controls. Each button gets an instance whose kind
 * selects one of twenty-five PhonePlayerActivity handlers, and every handler is called with the
 * activity and the clicked view. Kind numbers are positional, so changing a case's number changes
 * which handler an existing caller's kind reaches.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class PhonePlayerClickListener implements View.OnClickListener {
    public final PhonePlayerActivity activity;
    public final int kind;

    /**
     * No range check is made here. Any kind outside 0 to 23 is accepted and later treated as
     * play/pause.
     */
    public PhonePlayerClickListener(PhonePlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: PhonePlayerActivity.onBackClick(this.activity, it); break;
            case 1: PhonePlayerActivity.onRewindClick(this.activity, it); break;
            case 2: PhonePlayerActivity.onForwardClick(this.activity, it); break;
            case 3: PhonePlayerActivity.onPrevChannelClick(this.activity, it); break;
            case 4: PhonePlayerActivity.onNextChannelClick(this.activity, it); break;
            case 5: PhonePlayerActivity.onRecallClick(this.activity, it); break;
            case 6: PhonePlayerActivity.onSleepClick(this.activity, it); break;
            case 7: PhonePlayerActivity.onPipClick(this.activity, it); break;
            case 8: PhonePlayerActivity.onSendToTvClick(this.activity, it); break;
            case 9: PhonePlayerActivity.onCastClick(this.activity, it); break;
            case 10: PhonePlayerActivity.onExternalPlayerClick(this.activity, it); break;
            case 11: PhonePlayerActivity.onAudioTracksClick(this.activity, it); break;
            case 12: PhonePlayerActivity.onQuickChannelsToggleClick(this.activity, it); break;
            case 13: PhonePlayerActivity.onQuickChannelsCloseClick(this.activity, it); break;
            case 14: PhonePlayerActivity.onQuickChannelOverlayClick(this.activity, it); break;
            // Kinds 15 and 16 are separate stream-info entries, so two different views can reach
            // distinct handlers.
            case 15: PhonePlayerActivity.onStreamInfoClick(this.activity, it); break;
            case 16: PhonePlayerActivity.onStreamInfoButtonClick(this.activity, it); break;
            case 17: PhonePlayerActivity.onSubtitlesClick(this.activity, it); break;
            case 18: PhonePlayerActivity.onAspectRatioClick(this.activity, it); break;
            case 19: PhonePlayerActivity.onSpeedClick(this.activity, it); break;
            case 20: PhonePlayerActivity.onEpgButtonClick(this.activity, it); break;
            case 21: PhonePlayerActivity.onEpgCloseClick(this.activity, it); break;
            case 22: PhonePlayerActivity.onLockClick(this.activity, it); break;
            // Kinds 22 and 23 are a pair, with locking and unlocking going through separate
            // handlers.
            case 23: PhonePlayerActivity.onUnlockClick(this.activity, it); break;
            // Play/pause is the fallback, so an out-of-range kind, including a negative one, calls
            // onPlayPauseClick instead of failing.
            default: PhonePlayerActivity.onPlayPauseClick(this.activity, it); break;
        }
    }
}
