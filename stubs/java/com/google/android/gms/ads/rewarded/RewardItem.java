// Stand-in for the Google Mobile Ads SDK (not served here): the reward a rewarded ad grants. The
// app reads nothing from it; it only marks that the reward was earned.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
  RewardItem() {}
}
