package com.brivetor.player.monetize;

import android.app.Activity;

import consent.ConsentError;
import consent.ConsentPrompt;
import consent.ResultListener;

/**
 * Captures the ads instance, activity and prompt so the consent result can be handed back to Ads.
 */
public final class AdsResultCallback implements ResultListener {
    public final Ads ads;
    public final Activity activity;
    public final ConsentPrompt prompt;

    public AdsResultCallback(Ads a, Activity activity, ConsentPrompt prompt) {
        this.ads = a;
        this.activity = activity;
        this.prompt = prompt;
    }


    @Override
    public final void onResult(ConsentError formError) {
        // The error is forwarded as received, with no check here.
        Ads.handleConsentResult(this.ads, this.activity, this.prompt, formError);
    }
}
