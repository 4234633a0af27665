package com.galvolix.videotogif;

import androidx.multidex.MultiDexApplication;

import com.galvolix.inappbillingadfree.InAppBillingManager;

public class MyApp extends MultiDexApplication {

    /**
     * Takes the characters from index 13 and lowercases them, so "com.galvolix.videotogif" yields
     * "videotogif". SplashActivity passes the same SKU to billing.
     */
    public static final String ITEM_SKU_AD_REMOVAL = "com.galvolix.videotogif".substring(13).toLowerCase();

    @Override
    public void onCreate() {
        super.onCreate();

        InAppBillingManager.initAndConnect(this, ITEM_SKU_AD_REMOVAL);
    }
}
