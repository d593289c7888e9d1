/*
 * Handles clicks on a feed hero item, holding the activity and the channel it shows. Kind 0 runs
 * the play handler and any other kind the image handler. Both receive the channel first, then the
 * activity and the clicked View.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

import com.brivetor.player.data.Channel;

public final class FeedItemClickListener implements View.OnClickListener {
    public final int kind;
    public final PhoneBrowseActivity activity; public final Channel channel;
    public FeedItemClickListener(PhoneBrowseActivity activity, Channel channel, int kind) {
        this.kind = kind; this.activity = activity; this.channel = channel;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneBrowseActivity.FeedAdapter.onHeroPlayClick(channel, activity, view); break;
            default: PhoneBrowseActivity.FeedAdapter.onHeroImageClick(channel, activity, view); break;
        }
    }
}
