package com.brivetor.player.monetize;

import android.content.Context;

/** Holds the ad flag, the [Ads] instance and its context. */
public final class AdsConfig {
    public final Context context;
    public final boolean enabled;
    public final Ads ads;

    /**
     * Fields are final, so a different flag or Ads instance needs a new object.
     */
    public AdsConfig(boolean enabled, Ads ads, Context context) {
        this.enabled = enabled;
        this.ads = ads;
        this.context = context;
    }
}
