/*
 * Carries a dialog click, with the dialog and which index, to one of nine static handlers across
 * the login, library, player and settings screens, chosen by kind. Two untyped slots, target and
 * item, hold that handler's arguments and are cast back in onClick. Each kind must therefore be
 * built with the exact types its case expects, or a ClassCastException follows.
 */
package com.brivetor.player.ui.phone;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brivetor.player.data.HiddenCategory;
import com.brivetor.player.data.LibraryItem;
import com.brivetor.player.data.ProgramReminder;
import com.brivetor.player.data.UiScaleManager;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object item;
    public PreferenceDialogClickListener(Object target, int kind, Object item) {
        this.kind = kind; this.target = target; this.item = item;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // The list casts use raw types, so element types are unchecked at this cast.
            case 0: PhoneLoginActivity.onPlaylistChosen((PhoneLoginActivity) target, (ArrayList) item, dialog, which); break;
            case 1: PhoneLibraryActivity.onRemoveConfirmed((PhoneLibraryActivity) target, (LibraryItem) item, dialog, which); break;
            case 2: PhonePlayerActivity.onSleepOptionSelected((PhonePlayerActivity) target, (List) item, dialog, which); break;
            // Kinds 3, 6 and 7 swap the slots: target holds the input field or option array, and
            // item holds the settings activity.
            case 3: PhoneSettingsActivity.onPairCodeSubmitted((EditText) target, (PhoneSettingsActivity) item, dialog, which); break;
            case 4: PhoneSettingsActivity.onClearCustomEpgConfirmed((PhoneSettingsActivity) target, (String) item, dialog, which); break;
            case 5: PhoneSettingsActivity.onReminderDeleteConfirmed((PhoneSettingsActivity) target, (ProgramReminder) item, dialog, which); break;
            case 6: PhoneSettingsActivity.onScreensaverSelected((int[]) target, (PhoneSettingsActivity) item, dialog, which); break;
            case 7: PhoneSettingsActivity.onScaleSelected((UiScaleManager.GridScale[]) target, (PhoneSettingsActivity) item, dialog, which); break;
            default: PhoneSettingsActivity.onHiddenCategoryUnhideConfirmed((PhoneSettingsActivity) target, (HiddenCategory) item, dialog, which); break;
        }
    }
}
