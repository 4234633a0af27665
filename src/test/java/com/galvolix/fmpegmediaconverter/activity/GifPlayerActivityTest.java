/*
 * Checks that GifPlayerActivity gives up on a file it cannot show. playGif is called from a bare
 * caller activity, the intent it records is started through Host, and the test watches the player
 * finish and what it launches next.
 */
package com.galvolix.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvolix.fmpegmediaconverter.TestMedia;
import com.galvolix.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class GifPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * playGif records the launch on the caller instead of running it, and Host.start then starts
     * the recorded intent.
     */
    private Activity open(File gif) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GifPlayerActivity.playGif(caller, gif);
        return Host.start(shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void aFileItCannotShowGoesToAnotherViewerOrCloses() throws Exception {
        File broken = folder.newFile("broken.gif");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("not a gif");
        }
        Activity player = open(broken);
        // Polled for up to 10 s, since the player need not have finished when start returns.
        TestMedia.await(player::isFinishing, 10000);
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The fallback is a generic image ACTION_VIEW for other apps.
        assertTrue(view.getType().startsWith("image/"));

        // A missing file finishes the player by the time start returns.
        assertTrue(open(new File(folder.getRoot(), "gone.gif")).isFinishing());
    }
}
