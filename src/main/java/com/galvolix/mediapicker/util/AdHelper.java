/*
 * Starts a banner load with a default ad request after giving the view the caller's listener, so
 * success or failure reaches that listener.
 */
package com.galvolix.mediapicker.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads the picker's banner with the listener the caller passes.
 */
public class AdHelper {

    private AdHelper() {
    }

    public static void loadBannerAd(AdView adView, AdListener listener) {
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
