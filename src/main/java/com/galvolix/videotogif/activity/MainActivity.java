/*
 * Shows the home screen: a button that opens ConvertActivity, a native ad slot, and a remove-ad
 * view whose visibility follows the in-app billing state. onCreate binds the views, registers with
 * InAppBillingManager for events, and either loads or hides the ad depending on showAd. Purchase
 * results and InAppBillingAdFreePrefUpdate events then refresh the remove-ad view, and the events
 * also refresh the ad slot. onDestroy releases the ad and unregisters, and the back key goes
 * through an exit confirmation dialog instead of closing at once.
 */
package com.galvolix.videotogif.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.adutils.nativeadloader.NativeAdFrameLayout;
import com.galvolix.inappbillingadfree.InAppBillingManager;
import com.galvolix.inappbillingadfree.PurchaseExecutor;
import com.galvolix.inappbillingadfree.RemoveAdView;
import com.galvolix.inappbillingadfree.event.InAppBillingAdFreePrefUpdate;
import com.galvolix.videotogif.R;
import com.galvolix.videotogif.utils.DebouncingOnClickListener;
import com.galvolix.videotogif.utils.Utils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends ToolBarActivity {

    @BindView(R.id.native_content)
    NativeAdFrameLayout nativeAd;

    @BindView(R.id.remove_ad)
    RemoveAdView removeAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.mainScreenColorPrimary));
        }

        // setContentView is ToolBarActivity's override, which also installs the toolbar, so this
        // layout must contain R.id.toolbar. ButterKnife.bind must follow it because the bound
        // views exist only once the layout is inflated.
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        findViewById(R.id.select_file).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                startActivity(new Intent(MainActivity.this, ConvertActivity.class));
            }
        });

        // Registering here lets a later InAppBillingAdFreePrefUpdate event switch the ad slot on
        // or off while this screen is alive. The matching unregister is in onDestroy.
        InAppBillingManager.register(this);
        updateRemoveAdState();
        if (InAppBillingManager.getInstance(this).showAd()) {
            loadNative();
        } else {
            nativeAd.removeAllViews();
            nativeAd.setVisibility(View.INVISIBLE);
        }

        removeAdView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                onPurchaseClicked();
            }
        });
    }

    // call this on purchase button click event
    private void onPurchaseClicked() {
        // Only onFinished refreshes the remove-ad view here; the ad slot is switched in onEvent,
        // not by this listener.
        InAppBillingManager.getInstance(this).requestPurchase(this, new PurchaseExecutor.PurchaseListener() {
            @Override
            public void onFinished(int result) {
                updateRemoveAdState();
            }
            @Override
            public void onError(Exception e) { }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingAdFreePrefUpdate event) {
        // When purchased, the ad is destroyed before its views are removed, and the slot is made
        // INVISIBLE rather than GONE, so it keeps its space in the layout. Otherwise a new ad load
        // starts.
        if (event.isPurchased()) {
            nativeAd.destroy();
            nativeAd.removeAllViews();
            nativeAd.setVisibility(View.INVISIBLE);
        } else {
            loadNative();
        }

        updateRemoveAdState();
    }

    private void updateRemoveAdState() {
        if (InAppBillingManager.getInstance(this).canPurchase(this)) {
            removeAdView.show();
        } else {
            removeAdView.hide();
        }
    }

    private void loadNative() {
        // The slot is made visible first because the not-showing paths leave it INVISIBLE. Both
        // listener callbacks do nothing, so what the slot shows is left to NativeAdFrameLayout.
        nativeAd.setVisibility(View.VISIBLE);
        nativeAd.load(getString(R.string.native_ad_unit_id), new NativeAdFrameLayout.NativeAdListener() {
            @Override
            public void onLoaded(UnifiedNativeAd unifiedNativeAd) {}
            @Override
            public void onFail(int errorCode) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        nativeAd.destroy();
        InAppBillingManager.unregister(this);
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.privacy_policy_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuId = item.getItemId();
        switch (menuId) {
            case R.id.policy:
                Utils.openUrl(this, "http://www.appmaker.example/privacy-policy");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showExitConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.exit_msg)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(true)
                .create();
        // Checking isFinishing keeps the dialog from being shown on an activity that is already
        // closing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. Only the dialog's positive button calls finish,
        // while the cancel button or the back key just dismisses the dialog.
        showExitConfirmDialog();
    }
}
