/*
 * Wraps the Google Mobile Ads calls. Each method attaches the caller's listener before it starts a
 * load with a default request, so the listener sees that load's outcome.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the module's ads; the outcome reaches the listener given.
 */
public class AdHelper {

    public static void loadBannerAd(AdView adView, AdListener listener) {
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Starts loading an interstitial for the unit id; the caller shows it once loaded. */
    public static InterstitialAd popUpAd(Context context, String adUnitId, AdListener listener) {
        // A new interstitial on every call; keep the returned object, because it is the only
        // handle for showing it.
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }
}
