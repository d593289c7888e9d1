package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import kotlin.enums.EnumEntries;

public final class PhoneSettingsAccountDialogListener implements DialogInterface.OnClickListener {
    public final EnumEntries account;
    public final PhoneSettingsActivity activity;
    public final int kind;

    public PhoneSettingsAccountDialogListener(EnumEntries account, PhoneSettingsActivity activity, int kind) {
        this.kind = kind;
        this.account = account;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        // Kind 0 sorts categories and kind 1 sets the auto-update interval. Any other kind sorts
        // channels.
        switch (this.kind) {
            // Each handler receives the same store and the chosen index.
            case 0: PhoneSettingsActivity.onCategorySortSelected(this.account, this.activity, d, i); break;
            case 1: PhoneSettingsActivity.onAutoUpdateIntervalSelected(this.account, this.activity, d, i); break;
            default: PhoneSettingsActivity.onChannelSortSelected(this.account, this.activity, d, i); break;
        }
    }
}
