/*
 * Long-click listener for browse and library items. The kind picks a static handler, whose boolean
 * result is returned as the consumed flag. Both fields are typed Object and cast per kind, so the
 * caller must pair each kind with matching types or the click throws ClassCastException.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

import com.brivetor.player.data.Channel;

public final class PhoneBrowseLongClickListener implements View.OnLongClickListener {
    public final Object item;
    public final Object activity;
    public final int kind;

    /**
     * Fixes kind 2, the poster long click, with the channel as item.
     */
    public PhoneBrowseLongClickListener(PhoneBrowseActivity activity, Channel channel) {
        this.kind = 2;
        this.item = channel;
        this.activity = activity;
    }

    public PhoneBrowseLongClickListener(Object activity, int kind, Object item) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0: return PhoneBrowseActivity.onChipLongClick((PhoneBrowseActivity) this.activity, (PhoneBrowseActivity.CategoryRow) this.item, view);
            case 1: return PhoneBrowseActivity.CategoryAdapter.onCategoryLongClick((PhoneBrowseActivity.CategoryAdapter) this.activity, (PhoneBrowseActivity.CategoryRow) this.item, view);
            case 2: return PhoneBrowseActivity.PosterAdapter.onPosterLongClick((Channel) this.item, (PhoneBrowseActivity) this.activity, view);
            // For the default kind, the activity field holds a view holder and item holds the grid
            // adapter, the reverse of what the field names suggest.
            default: return PhoneLibraryActivity.LibraryGridAdapter.onCardLongClick((PhoneLibraryActivity.LibraryGridAdapter.VH) this.activity, (PhoneLibraryActivity.LibraryGridAdapter) this.item, view);
        }
    }
}
