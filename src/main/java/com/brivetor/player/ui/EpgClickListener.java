/*
 * Click listener for one EPG listing that forwards the adapter, listing and clicked view to
 * EpgAdapter. Kind 0 goes to handleReminderClick, and every other kind, not just 1, goes to
 * handleItemClick.
 */
package com.brivetor.player.ui;

import android.view.View;

import com.brivetor.player.data.XtreamEpgListing;

public final class EpgClickListener implements View.OnClickListener {
    public final XtreamEpgListing listing;
    public final EpgAdapter adapter;
    public final int kind;

    public EpgClickListener(EpgAdapter adapter, XtreamEpgListing listing, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.listing = listing;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: EpgAdapter.handleReminderClick(this.adapter, this.listing, v); break;
            default: EpgAdapter.handleItemClick(this.adapter, this.listing, v); break;
        }
    }
}
