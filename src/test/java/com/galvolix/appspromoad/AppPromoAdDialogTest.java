/*
 * Robolectric tests of the promo dialog, shown through the shared manager that holds the ad to
 * show. showAd puts an ad in the manager, creates and shows the dialog with a listener that counts
 * dismissals, and lets pending work run. The tests check which views an image ad or a video ad
 * shows, and that "open" starts the link, counts a click and dismisses, while "close" only
 * dismisses. They also check that with no ad, no dialog is made and the listener still runs.
 */
package com.galvolix.appspromoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.fmpegmediaconverter.TestMedia;
import com.galvolix.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPromoAdDialogTest {

    /**
     * Holds the PNG that imageAd writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCompatActivity activity;
    private AppPromoAdManager manager;
    private int dismissed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The manager comes from getInstance, and each test sets the ad it needs through it.
        manager = AppPromoAdManager.getInstance(activity);
    }

    @After
    public void noAd() {
        // Clears the ad after every test, so each test starts with no ad; the last test relies on
        // that.
        manager.setAdToShow(null);
    }

    private AppPromoAdDialog showAd(PromoAd ad) {
        manager.setAdToShow(ad);
        // The listener only counts calls, so tests can check that dismissing, opening or having no
        // ad runs it exactly once.
        AppPromoAdDialog dialog = AppPromoAdDialog.create(activity, activity, () -> dismissed++);
        dialog.show();
        // Lets the dialog's pending work run before any assertion reads its views.
        Host.idle(100);
        return dialog;
    }

    private ImagePromoAd imageAd() throws Exception {
        File image = folder.newFile("promo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real PNG, so the dialog has an image file it can actually decode.
            Bitmap.createBitmap(12, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new ImagePromoAd("Video Editor", "Install", image.getPath(), "https://example.com/editor", 1200, 628);
    }

    @Test
    public void imageAdShowsAndOpenStartsItsLinkAndCountsTheClick() throws Exception {
        AppPromoAdDialog dialog = showAd(imageAd());
        assertTrue(dialog.isShowing());
        List<String> texts = Host.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Video Editor") && texts.contains("Install"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.promo_image).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.promo_youtube_player).getVisibility());
        ImageView picture = dialog.findViewById(R.id.promo_image);
        // The picture is set after showing, so the test waits up to 10000 for a drawable instead
        // of reading it at once.
        TestMedia.await(() -> picture.getDrawable() != null, 10000);

        // The count is read before the click and compared after it, so the test does not depend on
        // the manager's starting value.
        int clicks = manager.getClickCount();
        dialog.findViewById(R.id.promo_open).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/editor", opened.getDataString());
        assertEquals(clicks + 1, manager.getClickCount());
        // Opening the link also dismisses the dialog and runs the listener once.
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed);
    }

    @Test
    public void closeOnlyDismisses() throws Exception {
        AppPromoAdDialog dialog = showAd(imageAd());
        int clicks = manager.getClickCount();
        dialog.findViewById(R.id.promo_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed);
        // Close starts no activity and leaves the click count unchanged.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(clicks, manager.getClickCount());
    }

    @Test
    public void videoAdShowsThePlayerInsteadOfTheImage() {
        // An ad built with a video link shows the player view and hides the image.
        AppPromoAdDialog dialog = showAd(new PromoAd(1, "Trailer", "Watch", "https://youtu.be/abcdefghijk", "https://example.com"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.promo_youtube_player).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.promo_image).getVisibility());
    }

    @Test
    public void withNoAdTheListenerRunsAndNoDialogIsMade() {
        // With no ad, create returns null and runs the listener right away, so the caller's flow
        // still continues.
        assertNull(AppPromoAdDialog.create(activity, activity, () -> dismissed++));
        assertEquals(1, dismissed);
        // Without a listener there is no dialog either, so none can be shown empty.
        assertNull(AppPromoAdDialog.create(activity, activity, null));
    }
}
