// Stand-in for the Google Mobile Ads SDK (not served here): told when a rewarded ad grants its
// reward. The method is named as the app's implementer (AdsCallbackRouter) names it.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
  void onAdEvent(RewardItem reward);
}
