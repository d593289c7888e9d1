// Stand-in for the Google Mobile Ads SDK (not served here): a banner size. The stand-in's banner
// shows nothing, so the size is only handed to AdView.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
  private AdSize() {}

  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
    return new AdSize();
  }
}
