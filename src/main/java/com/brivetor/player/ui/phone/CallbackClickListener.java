package com.brivetor.player.ui.phone;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.view.View;

/**
 * One listener for five handlers that share a Function0 target. Kinds 0 to 3 each pick one, and any
 * other value runs the settings row handler.
 */
public final class CallbackClickListener implements View.OnClickListener {
    public final int kind; public final Function0<Unit> target;
    public CallbackClickListener(Function0<Unit> target, int kind) { this.kind = kind; this.target = target; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: PhoneBrowseActivity.ChannelGridAdapter.onOpenMenuClick(target, view); break;
            case 1: PhoneSearchActivity.SearchAdapter.onMenuClick(target, view); break;
            case 2: PhonePaywallActivity.onTabClick(target, view); break;
            case 3: PhonePaywallActivity.onPlanCardClick(target, view); break;
            default: PhoneSettingsActivity.onRowClicked(target, view); break;
        }
    }
}
