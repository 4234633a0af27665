/*
 * Checks the main screen after a normal launch. By the time main is shown, billing is connected,
 * and the select button opens ConvertActivity. The privacy menu starts a view intent and back asks
 * before exiting. The remove-ads controls follow the purchase state. Every test starts from
 * launch, which follows the launcher intent through to the screen the app settles on.
 */
package com.galvolix.videotogif.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.host.Host;
import com.galvolix.inappbillingadfree.InAppBillingManager;
import com.galvolix.videotogif.MyApp;
import com.galvolix.videotogif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches as the launcher does and follows to the screen the app settles on. */
    private MainActivity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Follows activity starts from the launcher's first screen; the assertion fails if they
        // settle anywhere but MainActivity.
        Activity screen = Host.follow(Host.start(launch), 1000);
        assertEquals(MainActivity.class, screen.getClass());
        return (MainActivity) screen;
    }

    @Test
    public void splashWaitsForBillingThenOpensMain() throws Exception {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_file).getVisibility());
        assertTrue(InAppBillingManager.getInstance(app).isConnected());
        assertEquals("videotogif", MyApp.ITEM_SKU_AD_REMOVAL);

        main.findViewById(R.id.select_file).performClick();
        assertEquals(ConvertActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Host.idle(300); // lets the click guard re-enable clicks
    }

    @Test
    public void privacyMenuOpensItsUrlAndBackAsksBeforeExit() throws Exception {
        MainActivity main = launch();
        // Calls the handler directly with a fake item instead of going through a menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.policy));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.appmaker.example/privacy-policy", view.getDataString());

        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Back alone only shows the dialog; the activity finishes after the positive button.
        assertTrue(!main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void removeAdsStaysOfferedWhileUnpaidAndGoesOnceBought() throws Exception {
        MainActivity main = launch();
        View removeAd = main.findViewById(R.id.remove_ad);
        View nativeAd = main.findViewById(R.id.native_content);
        assertEquals(View.VISIBLE, removeAd.getVisibility());
        assertEquals(View.VISIBLE, nativeAd.getVisibility());

        removeAd.performClick();
        // Clicking without a completed purchase leaves the offer in place.
        Host.idle(300);
        assertEquals(View.VISIBLE, removeAd.getVisibility());

        InAppBillingManager billing = InAppBillingManager.getInstance(app);
        // The manager is reached through getInstance, so the flag is reset in finally to let later
        // tests start unpaid.
        try {
            billing.setPurchasedForTest(true);
            Host.idle(0);
            assertEquals(View.GONE, removeAd.getVisibility());
            // Once bought, the remove-ads button is taken out of the layout, while the ad area
            // only turns invisible.
            assertEquals(View.INVISIBLE, nativeAd.getVisibility());
        } finally {
            billing.setPurchasedForTest(false);
        }
    }
}
