package com.brivetor.player.monetize;

import android.app.Activity;

import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * Captures the ads instance, activity and prompt so the consent result can be handed back to Ads.
 */
public final class AdsResultCallback implements OnConsentFormDismissedListener {
    public final Ads ads;
    public final Activity activity;
    public final ConsentInformation prompt;

    public AdsResultCallback(Ads a, Activity activity, ConsentInformation prompt) {
        this.ads = a;
        this.activity = activity;
        this.prompt = prompt;
    }


    @Override
    public final void onConsentFormDismissed(FormError formError) {
        // The error is forwarded as received, with no check here.
        Ads.handleConsentResult(this.ads, this.activity, this.prompt, formError);
    }
}
