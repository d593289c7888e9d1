// Stand-in for the Google Mobile Ads SDK (not served here): a native ad. The stand-in's native ad
// is a blank placeholder: it has no headline, body, icon or call to action.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd {
  public String getHeadline() {
    return null;
  }

  public String getBody() {
    return null;
  }

  public Image getIcon() {
    return null;
  }

  public String getCallToAction() {
    return null;
  }

  /** Nothing is held, so nothing is released. */
  public void destroy() {}

  public abstract static class Image {
    public abstract Drawable getDrawable();
  }

  public interface OnNativeAdLoadedListener {
    void onNativeAdLoaded(NativeAd ad);
  }
}
