/*
 * Stateless consent-form dismissal listener that hands only the form error to Ads.logConsentResult
 * and ignores any other context.
 */
package com.brivetor.player.monetize;

import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;
import com.google.android.ump.FormError;

public final class AdsResultLogger implements OnConsentFormDismissedListener {
    @Override
    public final void onConsentFormDismissed(FormError formError) {
        Ads.logConsentResult(formError);
    }
}
