/*
 * Stand-in for the in-app billing library (com.galvolix.inappbillingadfree), which no registry
 * serves. There is no store here: the ad-free item is never bought. connect() answers on the main
 * looper with "connected, not purchased"; a purchase request reports that the item can't be
 * bought. Only a test's own call to setPurchasedForTest may change the state.
 */
package com.galvolix.inappbillingadfree;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvolix.inappbillingadfree.event.InAppBillingAdFreePrefUpdate;
import com.galvolix.inappbillingadfree.event.InAppBillingServiceConnected;

import org.greenrobot.eventbus.EventBus;

public class InAppBillingManager {

    /** Ad-free state before billing has answered. */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_NOT_PURCHASED = 0;
    public static final int STATE_PURCHASED = 1;

    private static InAppBillingManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mSku;
    private int mAdFreeState = STATE_UNKNOWN;
    private boolean mConnected;

    private InAppBillingManager(String sku) {
        mSku = sku;
    }

    public static synchronized InAppBillingManager getInstance(Context context, String sku) {
        if (sInstance == null) {
            sInstance = new InAppBillingManager(sku);
        }
        return sInstance;
    }

    public static InAppBillingManager getInstance(Context context) {
        return getInstance(context, null);
    }

    public static void initAndConnect(Context context, String sku) {
        getInstance(context, sku).connect();
    }

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public String getSku() {
        return mSku;
    }

    public int getAdFreeState() {
        return mAdFreeState;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Connects on the main looper; the answer is always "not purchased". */
    public void connect() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                mAdFreeState = STATE_NOT_PURCHASED;
                EventBus.getDefault().post(new InAppBillingServiceConnected());
                EventBus.getDefault().post(new InAppBillingAdFreePrefUpdate(false));
            }
        });
    }

    public boolean showAd() {
        return mAdFreeState != STATE_PURCHASED;
    }

    /** The remove-ads offer is shown while the item is not bought. */
    public boolean canPurchase(Context context) {
        return mAdFreeState != STATE_PURCHASED;
    }

    /** No store: the item can't be bought, so the listener gets RESULT_ITEM_UNAVAILABLE. */
    public void requestPurchase(Activity activity, final PurchaseExecutor.PurchaseListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(PurchaseExecutor.RESULT_ITEM_UNAVAILABLE);
            }
        });
    }

    /** For tests only: sets the bought state and posts it as the library would. */
    public void setPurchasedForTest(boolean purchased) {
        mAdFreeState = purchased ? STATE_PURCHASED : STATE_NOT_PURCHASED;
        EventBus.getDefault().post(new InAppBillingAdFreePrefUpdate(purchased));
    }
}
