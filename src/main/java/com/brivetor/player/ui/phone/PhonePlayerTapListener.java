/*
 * Stateless click listener that passes every click to PhonePlayerActivity.onIgnoredClick.
 */
package com.brivetor.player.ui.phone;

import android.view.View;

public final class PhonePlayerTapListener implements View.OnClickListener {
    @Override
    public final void onClick(View it) {
        PhonePlayerActivity.onIgnoredClick(it);
    }
}
