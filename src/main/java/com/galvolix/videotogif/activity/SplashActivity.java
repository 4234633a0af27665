/*
 * Holds the splash screen until the in-app billing state is known, then starts MainActivity and
 * finishes. If the billing manager already reports an ad-free state other than -1, it moves on at
 * once. Otherwise it listens for billing events, arms a 5-second timeout and connects. Whichever
 * comes first among the timeout and a prefs, connected or disconnected event then moves it on.
 */
package com.galvolix.videotogif.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvolix.inappbillingadfree.InAppBillingManager;
import com.galvolix.inappbillingadfree.event.InAppBillingAdFreePrefUpdate;
import com.galvolix.inappbillingadfree.event.InAppBillingPurchaseUpdate;
import com.galvolix.inappbillingadfree.event.InAppBillingServiceConnected;
import com.galvolix.inappbillingadfree.event.InAppBillingServiceDisConnected;
import com.galvolix.videotogif.MyApp;
import com.galvolix.videotogif.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends ToolBarActivity {

    private static final String TAG = "SplashActivity";

    private Handler splashTimeOutHandler = new Handler(Looper.getMainLooper());

    private Runnable splashTimeOut = new Runnable() {

        @Override
        public void run() {
            launchMainAndFinish();
        }
    };

    private void launchMainAndFinish() {
        // The guard makes the launch happen once. If the timeout and an event both fire, the first
        // call's finish() makes isFinishing true, so the second call returns without starting a
        // second MainActivity.
        if (!isFinishing() && !isDestroyed()) {
            InAppBillingManager.unregister(SplashActivity.this);
            splashTimeOutHandler.removeCallbacks(splashTimeOut);
            startActivity(new Intent(SplashActivity.this,
                    MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        InAppBillingManager instance = InAppBillingManager.getInstance(this, MyApp.ITEM_SKU_AD_REMOVAL);
        final int adFreeState = instance.getAdFreeState();

        if (adFreeState != -1) {
            launchMainAndFinish();
        } else {
            // Registering comes before postDelayed and connect, so any event the connection posts
            // finds this subscriber. 5000L is the timeout in milliseconds.
            InAppBillingManager.register(this);
            splashTimeOutHandler.postDelayed(splashTimeOut, 5000L);
            instance.connect();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingAdFreePrefUpdate event) {
        splashTimeOutHandler.removeCallbacks(splashTimeOut);
        launchMainAndFinish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingServiceConnected event) {
        splashTimeOutHandler.removeCallbacks(splashTimeOut);
        launchMainAndFinish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingServiceDisConnected event) {
        splashTimeOutHandler.removeCallbacks(splashTimeOut);
        launchMainAndFinish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingPurchaseUpdate event) {}

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Removing the callback here keeps the timeout from running against a destroyed activity
        // when the user leaves early.
        splashTimeOutHandler.removeCallbacks(splashTimeOut);

        InAppBillingManager.unregister(this);
    }
}
