/*
 * One click listener class shared by several browse-screen buttons. The kind fixed at construction
 * picks which PhoneBrowseActivity handler receives the activity and the clicked view.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class PhoneBrowseClickListener implements View.OnClickListener {
    public final PhoneBrowseActivity activity;
    public final int kind;

    public PhoneBrowseClickListener(PhoneBrowseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: PhoneBrowseActivity.openSettings(this.activity, it); break;
            case 1: PhoneBrowseActivity.onCategoryPickerClick(this.activity, it); break;
            case 2: PhoneBrowseActivity.onChannelSortClick(this.activity, it); break;
            case 3: PhoneBrowseActivity.goBack(this.activity, it); break;
            // Any kind outside 0 to 3, not just 4, opens search.
            default: PhoneBrowseActivity.openSearch(this.activity, it); break;
        }
    }
}
