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
    public final String text;

    /**
     * This constructor fixes kind 0: the text, row and callback are passed on when hiding a
     * category is confirmed.
     */
    public PhoneBrowseDialogListener(PhoneBrowseActivity activity, String text, CategoryRow categoryRow, Function0<Unit> onClearComplete) {
        this.kind = 0;
        this.activity = activity;
        this.text = text;
        this.row = categoryRow;
        this.callback = onClearComplete;
    }

    /**
     * The store comes first and fixes kind 1, which sorts categories.
     */
    public PhoneBrowseDialogListener(List<CategorySortMode> store, PhoneBrowseActivity activity, String text, Function0<Unit> callback) {
        this.kind = 1;
        this.row = store;
        this.activity = activity;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: { String str = this.text; PhoneBrowseActivity.CategoryRow categoryRow = (PhoneBrowseActivity.CategoryRow) this.row; Function0<Unit> onComplete = this.callback; PhoneBrowseActivity.onHideCategoryConfirmed(this.activity, str, categoryRow, onComplete, dialog, which); break; }
            // Every kind other than 0 casts the row to the sort modes, which only the second
            // constructor stores.
            default: { List<CategorySortMode> store = (List<CategorySortMode>) this.row; String str2 = this.text; Function0<Unit> callback = this.callback; PhoneBrowseActivity.onSortCategorySelected(store, this.activity, str2, callback, dialog, which); break; }
        }
    }
}
