package com.braritor.fbdownloader.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Full-screen ads.
 */
public class Ad {
    /** The latest interstitial asked for, held so that it outlives the call until it loads. */
    public static InterstitialAd interstitialAd;

    /**
     * Asks for an interstitial and shows it once it has loaded.
     */
    public static void showInterstitial(Context context) {
        final InterstitialAd ad = new InterstitialAd(context);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        interstitialAd = ad;
    }
}
