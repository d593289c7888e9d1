/*
 * Lets several screens share one listener that also carries a position. The Object target is cast
 * by kind: channel grid or search cards for 0 and 1, series season chips for 2, and tip options
 * otherwise.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

/** Generic click listener with an Int parameter (position/index). */
public final class IndexedClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * Fixed at construction and passed unchanged to the handler, so a listener made for one
     * position keeps reporting that position.
     */
    public final int index;
    public IndexedClickListener(Object target, int index, int kind) {
        this.kind = kind; this.target = target; this.index = index;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneBrowseActivity.ChannelGridAdapter.onCardClick((PhoneBrowseActivity.ChannelGridAdapter) target, index, view); break;
            case 1: PhoneSearchActivity.SearchAdapter.onCardClick((PhoneSearchActivity.SearchAdapter) target, index, view); break;
            case 2: PhoneSeriesDetailActivity.onSeasonChipClick((PhoneSeriesDetailActivity) target, index, view); break;
            default: PhoneTipActivity.onTipOptionClick((PhoneTipActivity) target, index, view); break;
        }
    }
}
