/*
 * Dispatches clicks on the movie detail screen by kind: 0 runs back, 1 play, and any other value
 * favorite. Each handler gets the stored activity and the clicked View.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class MovieDetailClickListener implements View.OnClickListener {
    public final int kind; public final PhoneMovieDetailActivity activity;
    public MovieDetailClickListener(PhoneMovieDetailActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneMovieDetailActivity.onBackClicked(activity, view); break;
            case 1: PhoneMovieDetailActivity.onPlayClicked(activity, view); break;
            default: PhoneMovieDetailActivity.onFavoriteClicked(activity, view); break;
        }
    }
}
