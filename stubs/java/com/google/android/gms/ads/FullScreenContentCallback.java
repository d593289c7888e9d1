// Stand-in for the Google Mobile Ads SDK (not served here): the callbacks of a full-screen ad. The
// stand-in's full-screen ads call shown, then dismissed; they never fail to show.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
  public void onAdShowedFullScreenContent() {}

  public void onAdDismissedFullScreenContent() {}

  public void onAdFailedToShowFullScreenContent(AdError error) {}
}
