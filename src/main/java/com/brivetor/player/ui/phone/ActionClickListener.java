/*
 * Routes a click to one of three static handlers, for the feed, the context menu or the login
 * screen, through one listener class. Each constructor stores its arguments in five shared
 * Object-typed fields and fixes kind. onClick casts the fields back to the types that constructor
 * took and passes them on with the clicked View.
 */
package com.brivetor.player.ui.phone;

import androidx.appcompat.app.AlertDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.brivetor.player.data.Channel;
import com.brivetor.player.data.LibraryItem;
import com.brivetor.player.data.UserLibrary;

/** The constructor used decides which handler runs on click. */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object source;
    public final Object subject;
    public final Object owner;
    /**
     * Holds a different type per kind: the browse activity for kind 0, the Dialog for kind 1 and
     * the ProgressBar for kind 2. All three are KeyEvent.Callback, which is why the field has that
     * type.
     */
    public final KeyEvent.Callback view;
    public final Object holder;
    public ActionClickListener(UserLibrary source, Channel subject, PhoneBrowseActivity owner, PhoneBrowseActivity.FeedAdapter.HeroVH holder, PhoneBrowseActivity view) {
        this.kind = 0;
        this.source = source; this.subject = subject; this.owner = owner; this.holder = holder; this.view = view;
    }
    public ActionClickListener(PhoneContextMenu.Action subject, UserLibrary source, LibraryItem owner, Dialog view, Function0<Unit> holder) {
        this.kind = 1;
        this.subject = subject; this.source = source; this.owner = owner; this.view = view; this.holder = holder;
    }
    public ActionClickListener(TextInputLayout source, PhoneLoginActivity subject, MaterialButton owner, ProgressBar view, AlertDialog holder) {
        this.kind = 2;
        this.source = source; this.subject = subject; this.owner = owner; this.view = view; this.holder = holder;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            // The parameter named view shadows the field, so this.view is the stored object and
            // view is the clicked View.
            case 0: PhoneBrowseActivity.FeedAdapter.onFavoriteToggle((UserLibrary) source, (Channel) subject, (PhoneBrowseActivity) owner, (PhoneBrowseActivity.FeedAdapter.HeroVH) holder, (PhoneBrowseActivity) this.view, view); break;
            case 1: PhoneContextMenu.handleClick((PhoneContextMenu.Action) subject, (UserLibrary) source, (LibraryItem) owner, (Dialog) this.view, (Function0<Unit>) holder, view); break;
            // Only the third constructor sets kind 2, so default runs just the reset-email
            // handler.
            default: PhoneLoginActivity.sendResetEmail((TextInputLayout) source, (PhoneLoginActivity) subject, (MaterialButton) owner, (ProgressBar) this.view, (AlertDialog) holder, view); break;
        }
    }
}
