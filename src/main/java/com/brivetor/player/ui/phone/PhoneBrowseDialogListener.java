package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import callbacks.OnPreparedCallback;
import settings.SettingsStore;

public final class PhoneBrowseDialogListener implements DialogInterface.OnClickListener {
    public final PhoneBrowseActivity activity;
    public final int kind;
    /**
     * Holds a CategoryRow for kind 0 and a SettingsStore for kind 1. The constructor decides
     * which, so the casts below match.
     */
    public final Object row;
    public final OnPreparedCallback callback;
    public final String text;

    /**
     * This constructor fixes kind 0: the text, row and callback are passed on when hiding a
     * category is confirmed.
     */
    public PhoneBrowseDialogListener(PhoneBrowseActivity activity, String text, PhoneBrowseActivity.CategoryRow categoryRow, OnPreparedCallback onClearComplete) {
        this.kind = 0;
        this.activity = activity;
        this.text = text;
        this.row = categoryRow;
        this.callback = onClearComplete;
    }

    /**
     * The store comes first and fixes kind 1, which sorts categories.
     */
    public PhoneBrowseDialogListener(SettingsStore store, PhoneBrowseActivity activity, String text, OnPreparedCallback callback) {
        this.kind = 1;
        this.row = store;
        this.activity = activity;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: { String str = this.text; PhoneBrowseActivity.CategoryRow categoryRow = (PhoneBrowseActivity.CategoryRow) this.row; OnPreparedCallback onComplete = this.callback; PhoneBrowseActivity.onHideCategoryConfirmed(this.activity, str, categoryRow, onComplete, dialog, which); break; }
            // Every kind other than 0 casts the row to SettingsStore, which only the second
            // constructor stores.
            default: { SettingsStore store = (SettingsStore) this.row; String str2 = this.text; OnPreparedCallback callback = this.callback; PhoneBrowseActivity.onSortCategorySelected(store, this.activity, str2, callback, dialog, which); break; }
        }
    }
}
