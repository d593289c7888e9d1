package com.brivetor.player.monetize;

import android.app.Activity;

import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * Captures the ads instance, activity and consent info so the consent result can be handed back to Ads.
 */
public final class AdsResultCallback implements OnConsentFormDismissedListener {
    public final Ads ads;
    public final Activity activity;
    public final ConsentInformation consentInfo;

    public AdsResultCallback(Ads ads, Activity activity, ConsentInformation consentInfo) {
        this.ads = ads;
        this.activity = activity;
        this.consentInfo = consentInfo;
    }


    @Override
    public final void onConsentFormDismissed(FormError formError) {
        // The error is forwarded as received, with no check here.
        Ads.handleConsentResult(this.ads, this.activity, this.consentInfo, formError);
    }
}
