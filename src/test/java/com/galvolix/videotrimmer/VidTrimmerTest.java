/*
 * Tests the video trimmer on a real 4 s clip made by ffmpeg, opened with the arguments
 * ConvertActivity uses. Each test prepares the preview by hand, moves the range with the seek
 * buttons and reads the start and length the screen returns. The traces below show each click
 * moving a thumb by 300 ms. The tests also cover a player error, passing the job to the older
 * trimmer design and back, and an intent with no path.
 */
package com.galvolix.videotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvolix.host.Host;

import com.galvolix.fmpegmediaconverter.TestMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class VidTrimmerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path of the generated clip, registered with ShadowMediaPlayer as 4000 ms long.
     */
    private String path;
    /**
     * Plain activity used only as the Context for the start intent.
     */
    private Activity caller;

    /** A real 4 s clip made with ffmpeg; Robolectric's player only learns its length from the host. */
    @Before
    public void makeVideo() throws Exception {
        path = TestMedia.video(folder.getRoot(), "clip.mp4", 4, "160x120", false).getPath();
        // A 4000 ms duration and no preparation delay, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As ConvertActivity opens it: min 1 s, max 30 s, on the window 0..4000 of its preview. */
    private Activity open() throws Exception {
        return Host.start(VidTrimmer.getStartIntent(caller, path, 4000, 1000, 30000, 0, 4000, "Next", "clip"));
    }

    /** The host's part: the system's player prepares the file and calls the view's listener. */
    static void prepare(VideoView view, String path) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        Host.idle(50);
    }

    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
        // Idles once after all the clicks, not after each one.
        Host.idle(10);
    }

    private static Intent result(Activity activity) {
        // Only a finished screen with RESULT_OK yields the intent; anything else fails here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void thumbsMovedBySeekButtonsReturnStartAndLength() throws Exception {
        Activity trimmer = open();
        assertEquals("Next", ((TextView) trimmer.findViewById(R.id.vtrim_convert_textView)).getText().toString());
        prepare((VideoView) trimmer.findViewById(R.id.vtrim_video_loader), path);
        assertEquals("00:00 - 00:04", ((TextView) trimmer.findViewById(R.id.vtrim_time_ranges)).getText().toString());

        click(trimmer, R.id.vtrim_min_right_seeking, 2);
        click(trimmer, R.id.vtrim_max_left_seeking, 2);
        // Two 300 ms steps move the start to 600 ms, and two end steps bring 4000 down to 3400.
        // The label shows whole seconds, so 0.6 s reads 00:00 and 3.4 s reads 00:03.
        assertEquals("00:00 - 00:03", ((TextView) trimmer.findViewById(R.id.vtrim_time_ranges)).getText().toString());
        click(trimmer, R.id.vtrim_btn_cut, 1);

        Intent data = result(trimmer);
        assertEquals(600, data.getIntExtra(VidTrimmer.EXTRA_TRIM_START_POSITION, -1));
        // 3400 − 600 = 2800 ms.
        assertEquals(2800, data.getIntExtra(VidTrimmer.EXTRA_TRIM_TIME, -1));
    }

    @Test
    public void afterAPlayerErrorARangeUnderTheMinimumIsGrownOnSave() throws Exception {
        Activity trimmer = open();
        VideoView video = trimmer.findViewById(R.id.vtrim_video_loader);
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.idle(50);
        // After the error the video view is hidden but the controls stay, so a range can still be
        // set.
        assertNotEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.VISIBLE, trimmer.findViewById(R.id.vtrim_controls).getVisibility());

        // Eleven steps of 300 ms leave the end near 700 ms, under the 1000 ms minimum.
        click(trimmer, R.id.vtrim_max_left_seeking, 11);
        click(trimmer, R.id.vtrim_btn_cut, 1);

        Intent data = result(trimmer);
        assertEquals(0, data.getIntExtra(VidTrimmer.EXTRA_TRIM_START_POSITION, -1));
        // The start stays at 0, so the 700 ms range is grown to the 1000 ms minimum from that
        // start.
        assertEquals(1000, data.getIntExtra(VidTrimmer.EXTRA_TRIM_TIME, -1));
    }

    @Test
    public void oldDesignRunsTheSameJobAndItsResultReachesTheCaller() throws Exception {
        VidTrimmer trimmer = (VidTrimmer) open();
        prepare((VideoView) trimmer.findViewById(R.id.vtrim_video_loader), path);
        // The switch to the old design is offered in the options menu once the video is ready.
        assertTrue(trimmer.getOptionsMenu().findItem(R.id.old_design_action).isVisible());
        // One step moves the start to 300 ms before switching.
        click(trimmer, R.id.vtrim_min_right_seeking, 1);

        assertTrue(shadowOf(trimmer).clickMenuItem(R.id.old_design_action));
        // The old design is started for a result, so the new screen can pass its answer on.
        ShadowActivity.IntentForResult started = shadowOf(trimmer).getNextStartedActivityForResult();
        assertEquals(VidTrimmerOld.class.getName(), started.intent.getComponent().getClassName());
        Activity old = Host.start(started.intent);
        prepare((VideoView) old.findViewById(R.id.surface_view), path);

        click(old, R.id.vtrim_min_right_seeking, 1);
        click(old, R.id.vtrim_max_left_seeking, 1);
        click(old, R.id.btn_cut, 1);
        Intent oldData = result(old);
        assertEquals(600, oldData.getIntExtra(VidTrimmer.EXTRA_TRIM_START_POSITION, -1));
        // From 300 ms, one more start step gives 600. One end step gives 4000 − 300 = 3700, so the
        // length is 3700 − 600 = 3100.
        assertEquals(3100, oldData.getIntExtra(VidTrimmer.EXTRA_TRIM_TIME, -1));

        // Hands the old screen's result back as the system would; the new screen then finishes
        // with the same values.
        shadowOf(trimmer).receiveResult(started.intent, Activity.RESULT_OK, oldData);
        Intent data = result(trimmer);
        assertEquals(600, data.getIntExtra(VidTrimmer.EXTRA_TRIM_START_POSITION, -1));
        assertEquals(3100, data.getIntExtra(VidTrimmer.EXTRA_TRIM_TIME, -1));
    }

    @Test
    public void anIntentWithoutAPathCancels() throws Exception {
        // No path or other extras are set.
        Activity trimmer = Host.start(new Intent(caller, VidTrimmer.class));
        assertTrue(trimmer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimmer).getResultCode());
        // Besides cancelling, it shows the invalid-data toast.
        assertEquals(trimmer.getString(R.string.vtrim_invalid_data), ShadowToast.getTextOfLatestToast());
    }
}
