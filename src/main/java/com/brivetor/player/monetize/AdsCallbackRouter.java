package com.brivetor.player.monetize;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Routes earned rewards to the matching [Ads] handler; [kind] selects which one. */
public final class AdsCallbackRouter implements OnUserEarnedRewardListener {
    public final Function0<Unit> callback;
    public final int kind;

    public AdsCallbackRouter(Function0<Unit> callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    /**
     * Kind 0 hands on the phone reward; every other kind, not just 1, the TV reward.
     */
    @Override
    public final void onUserEarnedReward(RewardItem reward) {
        switch (this.kind) {
            // The callback and the reward pass through unchanged.
            case 0: Ads.grantPhoneReward(this.callback, reward); break;
            default: Ads.grantTvReward(this.callback, reward); break;
        }
    }
}
