package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import java.util.List;

import com.brivetor.player.ui.phone.PhoneBrowseActivity.CategoryRow;

import com.brivetor.player.data.CategorySortMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PhoneBrowseDialogListener implements DialogInterface.OnClickListener {
    public final PhoneBrowseActivity activity;
    public final int kind;
    /**
     * Holds a CategoryRow for kind 0 and the sort modes offered for kind 1. The constructor decides
     * which, so the casts below match.
     */
    public final Object row;
    public final Function0<Unit> callback;
    public final String tab;

    /**
     * This constructor fixes kind 0: the tab, row and callback are passed on when hiding a
     * category is confirmed.
     */
    public PhoneBrowseDialogListener(PhoneBrowseActivity activity, String tab, CategoryRow categoryRow, Function0<Unit> onHidden) {
        this.kind = 0;
        this.activity = activity;
        this.tab = tab;
        this.row = categoryRow;
        this.callback = onHidden;
    }

    /**
     * The sort modes come first and fix kind 1, which sorts categories.
     */
    public PhoneBrowseDialogListener(List<CategorySortMode> modes, PhoneBrowseActivity activity, String tab, Function0<Unit> callback) {
        this.kind = 1;
        this.row = modes;
        this.activity = activity;
        this.tab = tab;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: PhoneBrowseActivity.onHideCategoryConfirmed(this.activity, this.tab, (PhoneBrowseActivity.CategoryRow) this.row, this.callback, dialog, which); break;
            // Every kind other than 0 casts the row to the sort modes, which only the second
            // constructor stores.
            default: PhoneBrowseActivity.onSortCategorySelected((List<CategorySortMode>) this.row, this.activity, this.tab, this.callback, dialog, which); break;
        }
    }
}
