package com.brivetor.player.monetize;

import adevents.AdEventListener;

import com.google.android.gms.internal.ads.Ec;

import callbacks.OnPreparedCallback;

/** Routes ad events to the matching [Ads] handler; [kind] selects which one. */
public final class AdsCallbackRouter implements AdEventListener {
    public final OnPreparedCallback callback;
    public final int kind;

    public AdsCallbackRouter(OnPreparedCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    /**
     * Only kind 0 reports a prepared ad; every other kind, not just 1, reports an error.
     */
    @Override
    public final void onAdEvent(Ec ad) {
        switch (this.kind) {
            // The callback and the ad pass through unchanged.
            case 0: Ads.notifyPrepared(this.callback, ad); break;
            default: Ads.notifyError(this.callback, ad); break;
        }
    }
}
