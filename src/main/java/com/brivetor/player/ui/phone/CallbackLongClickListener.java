/*
 * Routes a long press to one of two menu handlers: the channel grid for kind 0 and search for any
 * other value. It returns that handler's boolean, which tells Android whether the long click was
 * consumed.
 */
package com.brivetor.player.ui.phone;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.view.View;

public final class CallbackLongClickListener implements View.OnLongClickListener {
    public final int kind; public final Function0<Unit> target;
    public CallbackLongClickListener(Function0<Unit> target, int kind) { this.kind = kind; this.target = target; }
    @Override public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: return PhoneBrowseActivity.ChannelGridAdapter.onOpenMenuLongClick(target, view);
            default: return PhoneSearchActivity.SearchAdapter.onMenuLongClick(target, view);
        }
    }
}
