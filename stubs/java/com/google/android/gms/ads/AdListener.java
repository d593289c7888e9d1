// Stand-in for the Google Mobile Ads SDK (not served here): the banner/loader listener the app
// overrides. The stand-in AdView calls onAdLoaded; loads never fail here.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {}

  public void onAdFailedToLoad(LoadAdError error) {}
}
