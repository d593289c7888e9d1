// Stand-in for the Google Mobile Ads SDK (not served here): SDK start-up. There is nothing to
// start, so initialize reports completion on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
  private MobileAds() {}

  public static void initialize(Context context, Runnable onComplete) {
    new Handler(Looper.getMainLooper()).post(onComplete);
  }
}
