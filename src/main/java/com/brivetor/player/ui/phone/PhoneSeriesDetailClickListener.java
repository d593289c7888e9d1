/*
 * Click listener for the series detail buttons, each handler called with the activity and the
 * clicked view. Kind 0 calls onBackClick, kind 1 calls onFavoriteClick, and any other kind calls
 * onFollowClick.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class PhoneSeriesDetailClickListener implements View.OnClickListener {
    public final PhoneSeriesDetailActivity activity;
    public final int kind;

    public PhoneSeriesDetailClickListener(PhoneSeriesDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: PhoneSeriesDetailActivity.onBackClick(this.activity, it); break;
            case 1: PhoneSeriesDetailActivity.onFavoriteClick(this.activity, it); break;
            default: PhoneSeriesDetailActivity.onFollowClick(this.activity, it); break;
        }
    }
}
