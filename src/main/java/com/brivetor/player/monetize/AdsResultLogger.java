package com.brivetor.player.monetize;

import consent.ConsentError;
import consent.ResultListener;

/**
 * Holds no state and only forwards each result to the logger.
 */
public final class AdsResultLogger implements ResultListener {
    @Override
    public final void onResult(ConsentError formError) {
        Ads.logConsentResult(formError);
    }
}
