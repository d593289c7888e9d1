/*
 * Dialog listener for list-backed settings choices. It passes the list, activity, dialog and
 * chosen index to the handler the kind selects: language, a hidden category or a reminder.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;

import java.util.List;

public final class PhoneSettingsListDialogListener implements DialogInterface.OnClickListener {
    public final List list;
    public final PhoneSettingsActivity activity;
    public final int kind;

    public PhoneSettingsListDialogListener(List list, PhoneSettingsActivity activity, int kind) {
        this.kind = kind;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: PhoneSettingsActivity.onLanguageSelected(this.list, this.activity, dialog, which); break;
            case 1: PhoneSettingsActivity.onHiddenCategorySelected(this.list, this.activity, dialog, which); break;
            case 2: PhoneSettingsActivity.onReminderSelected(this.list, this.activity, dialog, which); break;
            // Any kind beyond 2, and any negative kind, confirms clearing all reminders and still
            // receives the list.
            default: PhoneSettingsActivity.onClearAllRemindersConfirmed(this.list, this.activity, dialog, which); break;
        }
    }
}
