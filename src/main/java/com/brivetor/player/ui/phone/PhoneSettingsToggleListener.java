package com.brivetor.player.ui.phone;

import android.view.View;

public final class PhoneSettingsToggleListener implements View.OnClickListener {
    public final boolean flag;
    public final PhoneSettingsActivity activity;

    /**
     * The flag is fixed per instance, so each plan button needs its own listener.
     */
    public PhoneSettingsToggleListener(PhoneSettingsActivity activity, boolean z) {
        this.flag = z;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        PhoneSettingsActivity.onPlanButtonClicked(this.flag, this.activity, it);
    }
}
