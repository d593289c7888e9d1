package com.brivetor.player.monetize;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Routes ad events to the matching [Ads] handler; [kind] selects which one. */
public final class AdsCallbackRouter implements OnUserEarnedRewardListener {
    public final Function0<Unit> callback;
    public final int kind;

    public AdsCallbackRouter(Function0<Unit> callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    /**
     * Only kind 0 reports a prepared ad; every other kind, not just 1, reports an error.
     */
    @Override
    public final void onUserEarnedReward(RewardItem ad) {
        switch (this.kind) {
            // The callback and the ad pass through unchanged.
            case 0: Ads.notifyPrepared(this.callback, ad); break;
            default: Ads.notifyError(this.callback, ad); break;
        }
    }
}
