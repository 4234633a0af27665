/*
 * Stand-in for the promo-ad service (com.galvolix.appspromoad), which is not rebuilt here.
 */
package com.galvolix.appspromoad;

import android.content.Context;

/**
 * Stand-in for the promo-ad service (not rebuilt here). It fetches nothing and holds no ad unless
 * its caller sets one with {@link #setAdToShow(PromoAd)}; it counts the clicks reported on the ad.
 */
public class AppPromoAdManager {

    private static AppPromoAdManager instance;

    private PromoAd adToShow;
    private int clickCount;

    public static synchronized AppPromoAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppPromoAdManager();
        }
        return instance;
    }

    public PromoAd getAdToShow() {
        return adToShow;
    }

    public void setAdToShow(PromoAd ad) {
        adToShow = ad;
    }

    public void onAdClicked() {
        clickCount++;
    }

    public int getClickCount() {
        return clickCount;
    }
}
