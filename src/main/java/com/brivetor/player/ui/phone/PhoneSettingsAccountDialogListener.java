/*
 * Single-choice dialog listener for settings pickers built from Kotlin enum entries. Kind 0
 * forwards to the category sort handler, kind 1 to the auto-update interval handler, and any other
 * kind to the channel sort handler.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import kotlin.enums.EnumEntries;

public final class PhoneSettingsAccountDialogListener implements DialogInterface.OnClickListener {
    /**
     * Untyped, so nothing here ties the entries to the kind, and the caller must build each
     * instance with the enum its handler expects.
     */
    public final EnumEntries entries;
    public final PhoneSettingsActivity activity;
    public final int kind;

    public PhoneSettingsAccountDialogListener(EnumEntries entries, PhoneSettingsActivity activity, int kind) {
        this.kind = kind;
        this.entries = entries;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            // Each handler receives the same entries and the chosen index.
            case 0: PhoneSettingsActivity.onCategorySortSelected(this.entries, this.activity, dialog, which); break;
            case 1: PhoneSettingsActivity.onAutoUpdateIntervalSelected(this.entries, this.activity, dialog, which); break;
            default: PhoneSettingsActivity.onChannelSortSelected(this.entries, this.activity, dialog, which); break;
        }
    }
}
