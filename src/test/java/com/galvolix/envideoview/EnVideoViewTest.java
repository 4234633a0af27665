/*
 * Checks EnVideoView's trim window, the part of a 4 s clip to which the seek bar, time labels,
 * seeks and play are confined. Robolectric decodes no media, so setUp builds a real clip with
 * TestMedia and registers its 4000 ms duration with ShadowMediaPlayer. The view is wired so that a
 * trim click launches VidTrimmer; once prepared, it seeks to 200 ms and calls onTrim. Tests fire
 * the inner VideoView's prepared and error listeners by hand, then read positions, the seek bar
 * and the labels.
 */
package com.galvolix.envideoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.host.Host;
import com.galvolix.videotrimmer.VidTrimmer;

import com.galvolix.fmpegmediaconverter.TestMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class EnVideoViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private EnVideoView view;
    private VideoView player;
    private String path;

    /** Sets the view up as ConvertActivity does: 30 s max window, trim button, the clip's path. */
    @Before
    public void setUp() throws Exception {
        path = TestMedia.video(folder.getRoot(), "clip.mp4", 4, "160x120", false).getPath();
        // Tells the shadow player that this path lasts 4000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        view = new EnVideoView(activity);
        activity.setContentView(view);
        // The trimmer gets 1000 and 30000 as its limits, along with the view's current total and
        // window.
        view.setOnTrimClickListener(v -> activity.startActivityForResult(VidTrimmer.getStartIntent(activity, path,
                view.getTotalDuration(), 1000, 30000, view.getStartPosition(), view.getEndPosition(), "Next", "clip"), 1001));
        view.init(4000, 0, 30000);
        // Runs on prepare. The seek to 200 is what the first test reads back, and onTrim fires the
        // trim listener above, which starts VidTrimmer.
        view.addOnPrepareListener(mp -> {
            view.seekTo(200);
            view.onTrim();
        });
        view.setVideoPath(path);
        player = view.findViewById(R.id.envv_video_loader);
    }

    private void prepare(VideoView player) throws Exception {
        // A player prepared on the same path takes the registered 4000 ms. Handing it to the
        // VideoView's listener stands in for the framework's callback.
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        mp.prepare();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        Host.idle(50);
    }

    /** A user's drag as the framework reports it: the bar moves, then its listener hears fromUser. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // bar.getProgress() is passed instead of progress, so an out-of-range drag arrives already
        // clamped; with max 2000, a drag to 5000 reports 2000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void trimmedWindowBoundsPositionsSeeksAndPlay() throws Exception {
        prepare(player);
        // 200 is the seek made by the prepare listener.
        assertEquals(200, view.getCurrentPosition());
        Intent trim = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VidTrimmer.class.getName(), trim.getComponent().getClassName());

        // The trimmer's result as ConvertActivity applies it: start 1000, length 2000.
        view.reset(1000, 1000 + 2000);
        assertEquals(1000, view.getStartPosition());
        assertEquals(2000, view.getTrimDuration());
        // Resetting the window also moves playback to its start.
        assertEquals(1000, view.getCurrentPosition());
        // The total label shows the window length, 2000 ms as 00:02, not the clip's 4 s.
        assertEquals("00:02", text(R.id.envv_time_total));

        SeekBar bar = view.findViewById(R.id.envv_seek_bar);
        // The bar spans only the window, so its progress is an offset from the start.
        assertEquals(2000, bar.getMax());
        drag(bar, 1500);
        // An offset of 1500 from a start of 1000 gives position 2500. The current label shows the
        // offset, 1500 ms as 00:01.
        assertEquals(2500, view.getCurrentPosition());
        assertEquals("00:01", text(R.id.envv_time_current));
        // Past the window the seek stops at its end, and the next play restarts at its start.
        drag(bar, 5000);
        // The clamped 2000 maps to 1000 + 2000 = 3000, the window's end.
        assertEquals(3000, view.getCurrentPosition());
        assertEquals(2000, bar.getProgress());
        view.findViewById(R.id.envv_icon_video_play).performClick();
        Host.idle(20);
        assertTrue(view.isPlaying());
        // Play from the window's end starts again at its start, 1000.
        assertEquals(1000, view.getCurrentPosition());
    }

    @Test
    public void withoutInitThePreparedVideoSetsTheWindow() throws Exception {
        // No init call, so the window has to come from the prepared player alone.
        EnVideoView plain = new EnVideoView(activity);
        plain.setVideoPath(path);
        prepare(plain.findViewById(R.id.envv_video_loader));
        // The whole 4000 ms clip becomes the window: total 4000, bar max 4000 and label 00:04.
        assertEquals(4000, plain.getTotalDuration());
        assertEquals(4000, ((SeekBar) plain.findViewById(R.id.envv_seek_bar)).getMax());
        assertEquals("00:04", ((TextView) plain.findViewById(R.id.envv_time_total)).getText().toString());
    }

    @Test
    public void afterAPlayerErrorPlayExplainsTheFailure() throws Exception {
        // Fires the inner player's error listener as the framework would.
        shadowOf(player).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(view.isPrepared());
        // -1 is the duration reported while no prepared player exists.
        assertEquals(-1, view.getDuration());
        view.findViewById(R.id.envv_icon_video_play).performClick();
        Host.idle(10);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The failed play explains itself in a dialog and leaves the position at 0.
        assertEquals(0, view.getCurrentPosition());
    }
}
