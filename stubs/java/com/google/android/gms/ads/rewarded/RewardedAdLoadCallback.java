// Stand-in for the Google Mobile Ads SDK (not served here): told when a rewarded ad has loaded.
// Loads never fail here.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
  public void onAdLoaded(RewardedAd ad) {}

  public void onAdFailedToLoad(LoadAdError error) {}
}
