package com.brivetor.player.ui.phone;

import android.view.View;

public final class PhoneSettingsToggleListener implements View.OnClickListener {
    public final boolean yearly;
    public final PhoneSettingsActivity activity;

    /**
     * The yearly flag is fixed per instance, so each plan button needs its own listener.
     */
    public PhoneSettingsToggleListener(PhoneSettingsActivity activity, boolean yearly) {
        this.yearly = yearly;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        PhoneSettingsActivity.onPlanButtonClicked(this.yearly, this.activity, it);
    }
}
