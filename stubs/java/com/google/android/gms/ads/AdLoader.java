// Stand-in for the Google Mobile Ads SDK (not served here): the native ad loader. loadAd hands the
// native listener a blank NativeAd on the main thread; loads never fail here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
  private final NativeAd.OnNativeAdLoadedListener nativeListener;

  private AdLoader(NativeAd.OnNativeAdLoadedListener nativeListener) {
    this.nativeListener = nativeListener;
  }

  public void loadAd(AdRequest request) {
    if (nativeListener == null) return;
    new Handler(Looper.getMainLooper()).post(() -> nativeListener.onNativeAdLoaded(new NativeAd()));
  }

  public static class Builder {
    private NativeAd.OnNativeAdLoadedListener nativeListener;

    public Builder(Context context, String adUnitId) {}

    public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
      nativeListener = listener;
      return this;
    }

    /** Loads never fail here, so the listener has nothing to hear. */
    public Builder withAdListener(AdListener listener) {
      return this;
    }

    public AdLoader build() {
      return new AdLoader(nativeListener);
    }
  }
}
