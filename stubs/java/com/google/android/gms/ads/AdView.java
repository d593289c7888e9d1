// Stand-in for the Google Mobile Ads SDK (not served here): the banner view, an empty FrameLayout.
// loadAd reports onAdLoaded on the main thread; the banner stays blank.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  private AdListener adListener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {}

  public void setAdSize(AdSize adSize) {}

  public AdListener getAdListener() {
    return adListener;
  }

  public void setAdListener(AdListener listener) {
    adListener = listener;
  }

  public void loadAd(AdRequest request) {
    new Handler(Looper.getMainLooper()).post(() -> {
      AdListener l = adListener;
      if (l != null) l.onAdLoaded();
    });
  }

  /** A destroyed banner reports nothing more. */
  public void destroy() {
    adListener = null;
  }
}
