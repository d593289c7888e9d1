/*
 * Adapts the UMP consent-info update success and failure listeners to static Ads steps, carrying
 * the ads instance, activity and consent info into whichever step mode selects. One object can
 * serve as both listeners, but the two callbacks branch on mode independently: mode 0 pairs
 * showConsentForm with handleInfoError, mode 1 pairs loadConsentForm with handleFormError, and any
 * other mode pairs loadConsentForm with handleInfoError.
 */
package com.brivetor.player.monetize;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener;
import com.google.android.ump.FormError;

/** Consent flow callback; [mode] selects which [Ads] step runs. */
public final class AdsStepCallback implements OnConsentInfoUpdateSuccessListener, OnConsentInfoUpdateFailureListener {
    public final int mode;

    public final Activity activity;
    public final Ads ads;
    public final ConsentInformation consentInfo;

    public AdsStepCallback(Ads ads, Activity activity, ConsentInformation consentInfo, int mode) {
        this.mode = mode;
        this.ads = ads;
        this.activity = activity;
        this.consentInfo = consentInfo;
    }

    /**
     * Fixes mode 0, so success shows the consent form and failure goes to handleInfoError.
     */
    public AdsStepCallback(Activity activity, ConsentInformation consentInfo, Ads ads) {
        this.mode = 0;
        this.activity = activity;
        this.ads = ads;
        this.consentInfo = consentInfo;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        switch (this.mode) {
            case 0: Ads.showConsentForm(this.activity, this.consentInfo, this.ads); break;
            default: Ads.loadConsentForm(this.activity, this.consentInfo, this.ads); break;
        }
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        switch (this.mode) {
            case 1: Ads.handleFormError(this.ads, this.activity, this.consentInfo, error); break;
            default: Ads.handleInfoError(this.ads, this.activity, this.consentInfo, error); break;
        }
    }
}
