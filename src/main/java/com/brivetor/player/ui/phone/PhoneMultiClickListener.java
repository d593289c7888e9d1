/*
 * Single click listener class that dispatches to twelve handlers across the browse, library,
 * login, tip, EPG, paywall and settings screens. The two untyped fields are cast to whatever the
 * kind expects, so a mismatched pair fails with ClassCastException when clicked rather than when
 * constructed.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

import com.brivetor.player.data.AccountSync;
import com.brivetor.player.data.EpgChannelItem;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.jvm.functions.Function1;

public final class PhoneMultiClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * The constructor checks nothing, so the caller must supply first and second in the order that
     * kind casts them.
     */
    public PhoneMultiClickListener(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: PhoneBrowseActivity.onChipClick((Function1) this.first, (PhoneBrowseActivity.CategoryRow) this.second, v); break;
            case 1: PhoneBrowseActivity.onTabClick((PhoneBrowseActivity) this.first, (PhoneBrowseActivity.TabType) this.second, v); break;
            case 2: PhoneBrowseActivity.CategoryAdapter.onCategoryClick((PhoneBrowseActivity.CategoryAdapter) this.first, (PhoneBrowseActivity.CategoryRow) this.second, v); break;
            // Kind 3 takes the feed row from first and the activity from second, the reverse of
            // kinds 1, 4 and 6 to 10.
            case 3: PhoneBrowseActivity.FeedAdapter.onRowHeaderClick((PhoneBrowseActivity.FeedRow) this.first, (PhoneBrowseActivity) this.second, v); break;
            case 4: PhoneLibraryActivity.onTabClick((PhoneLibraryActivity) this.first, (PhoneLibraryActivity.LibTab) this.second, v); break;
            // Kind 5 also passes second before first: the view holder is second and the adapter is
            // first.
            case 5: PhoneLibraryActivity.LibraryGridAdapter.onCardClick((PhoneLibraryActivity.LibraryGridAdapter.VH) this.second, (PhoneLibraryActivity.LibraryGridAdapter) this.first, v); break;
            case 6: PhoneLoginActivity.selectTab((PhoneLoginActivity) this.first, (PhoneLoginActivity.Mode) this.second, v); break;
            case 7: PhoneTipActivity.onBuyTipClick((PhoneTipActivity) this.first, (PhoneTipActivity.TipOption) this.second, v); break;
            case 8: PhoneBrowseActivity.onCategorySortClick((PhoneBrowseActivity) this.first, (BottomSheetDialog) this.second, v); break;
            case 9: PhoneEpgActivity.onRowClick((PhoneEpgActivity) this.first, (EpgChannelItem) this.second, v); break;
            case 10: PhonePaywallActivity.onLinkClick((PhonePaywallActivity) this.first, (String) this.second, v); break;
            // Any unmatched kind, not only 11 and including negatives, lands here, with the
            // AccountSync.State in first and the activity in second.
            default: PhoneSettingsActivity.onAccountSyncClicked((AccountSync.State) this.first, (PhoneSettingsActivity) this.second, v); break;
        }
    }
}
