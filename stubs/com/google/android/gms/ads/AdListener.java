package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks that this app overrides. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
