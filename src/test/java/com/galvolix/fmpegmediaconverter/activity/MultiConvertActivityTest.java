/*
 * Runs MultiConvertActivity and MultiConvertService end to end with the real ffmpeg that
 * Host.installFfmpeg installs. Coverage runs from the start intent through conversion,
 * notifications and cancel to the report and GIF player screens. start() plays Android's part: it
 * launches the activity and picks up the service intent the activity asked for. It then drives
 * MultiConvertService through a ServiceController. Conversions are real child processes, so tests
 * poll with TestMedia.await, and stopLeftovers ends any process still naming the temporary folder.
 * setUp clears FmpegMgr's singleton first because statics outlive each test.
 */
package com.galvolix.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.TestMedia;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.host.Host;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiConvertActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestMedia.newProcess();
        Host.installFfmpeg(app);
    }

    @After
    public void stopLeftovers() {
        // a failed run must not leave its ffmpeg behind
        TestMedia.stopProcessesUsing(folder.getRoot());
    }

    private static Command gifCommand(String input, File out, String... before) {
        Command.Builder builder = new Command.Builder();
        for (String option : before) builder.addValue(option);
        // Options come out in order: each value of before, then -i input, then the output path.
        // For example, before "-re", "-f", "lavfi" reads a generated testsrc in real time.
        return builder.addCommand("-i", input).addValue(out.getPath()).build();
    }

    /** Starts the activity from its intent, then the service it asks for, as Android would. */
    private ServiceController<MultiConvertService> start(MultiConvertActivity.ProcessBuilder processes) throws Exception {
        // Arguments after app: null, the processing icon, the banner and interstitial unit ids,
        // and the process list.
        Intent intent = MultiConvertActivity.getStartIntent(app, null, R.drawable.fmc_ic_processing_28,
                "banner-unit", "interstitial-unit", processes);
        activity = (MultiConvertActivity) Host.start(intent);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // Flags 0 and start id 1. Later commands in a test use ids 2 and 3.
        return Robolectric.buildService(MultiConvertService.class, service).create().startCommand(0, 1);
    }

    /**
     * Set by start(), so tests may read it only after calling start.
     */
    private MultiConvertActivity activity;

    @Test
    public void convertsReportsAndOpensTheGif() throws Exception {
        File video = TestMedia.video(folder.getRoot(), "clip.mp4", false);
        File gif = new File(folder.getRoot(), "out/clip.gif");
        // The second command reads none.mp4, which is never created. It fails and must leave no
        // output.
        File failed = new File(folder.getRoot(), "missing.gif");
        List<FFmpegProcess> previous = new ArrayList<>();
        // Processes take ids 1 and 2 in the order added. When id 2 starts, the process handed over
        // as old is the one that ran before it.
        MultiConvertService.register(new StartWatcher() {
            @Override
            public void onStartProcess(FFmpegProcess old, FFmpegProcess current) {
                if (current.id == 2) previous.add(old);
            }
        });
        start(MultiConvertActivity.ProcessBuilder.obtain()
                .addFfmpegProcess(gifCommand(video.getPath(), gif), gif.getPath(), "clip.gif", 2000)
                .addFfmpegProcess(gifCommand(new File(folder.getRoot(), "none.mp4").getPath(), failed),
                        failed.getPath(), "missing.gif", 2000));

        // The run counts as over once the activity starts its next screen. The timeout allows 60 s
        // for two real conversions.
        TestMedia.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        assertFalse(MultiConvertService.isRunning());
        byte[] head = Files.readAllBytes(gif.toPath());
        // GIF89a is the GIF header signature, so the first six bytes show ffmpeg wrote a GIF.
        assertEquals("GIF89a", new String(head, 0, 6));
        assertFalse(failed.exists());
        // The second command started after the first one's success.
        assertEquals(1, previous.get(0).id);
        assertEquals(FFmpegProcess.Status.SUCCESS, previous.get(0).status);

        // the end notification opens the report; from targetSdk 31 a PendingIntent must say
        // whether it is mutable
        Notification end = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertTrue(shadowOf(end.contentIntent).isImmutable());
        assertEquals(ConvertReportActivity.class.getName(),
                shadowOf(end.contentIntent).getSavedIntent().getComponent().getClassName());

        Intent reportIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConvertReportActivity.class.getName(), reportIntent.getComponent().getClassName());
        // Opening the report also finishes the converting screen.
        assertTrue(activity.isFinishing());
        Activity report = Host.start(reportIntent);
        Host.idle(100);
        RecyclerView list = report.findViewById(R.id.recycler_view);
        // One row per command, in the order added.
        assertEquals(2, list.getAdapter().getItemCount());
        View ok = list.findViewHolderForAdapterPosition(0).itemView;
        View bad = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("clip.gif", ((TextView) ok.findViewById(R.id.process_title)).getText().toString());
        assertEquals(View.VISIBLE, ok.findViewById(R.id.process_actions).getVisibility());
        // The failed command's row hides its actions.
        assertEquals(View.GONE, bad.findViewById(R.id.process_actions).getVisibility());

        ok.findViewById(R.id.btn_open).performClick();
        Host.idle(300); // lets the click guard re-enable clicks
        Intent play = shadowOf(report).getNextStartedActivity();
        assertEquals(GifPlayerActivity.class.getName(), play.getComponent().getClassName());
        Activity player = Host.start(play);
        ImageView image = player.findViewById(R.id.iv_gif);
        TestMedia.await(() -> image.getVisibility() == View.VISIBLE, 10000);
        // The decoded GIF keeps the source video's 320-pixel width.
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
        assertFalse(player.isFinishing());

        player.findViewById(R.id.share).performClick();
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getType().startsWith("image/"));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cancellingTheRunningCommandStopsItsProcess() throws Exception {
        File gif = new File(folder.getRoot(), "long.gif");
        File next = new File(folder.getRoot(), "next.gif");
        // Each command reads a 30 s generated source in real time, so the first is still running
        // when cancel is pressed.
        ServiceController<MultiConvertService> service = start(MultiConvertActivity.ProcessBuilder.obtain()
                .addFfmpegProcess(gifCommand("testsrc=duration=30:size=160x120:rate=10", gif, "-re", "-f", "lavfi"),
                        gif.getPath(), "long.gif", 30000)
                .addFfmpegProcess(gifCommand("testsrc=duration=30:size=160x120:rate=10", next, "-re", "-f", "lavfi"),
                        next.getPath(), "next.gif", 30000));
        View cancel = activity.findViewById(R.id.btn_top_cancel);
        // Cancel is pressed only once ffmpeg is alive, the button is enabled and progress is
        // showing.
        TestMedia.await(() -> ffmpegWriting(gif) && cancel.isEnabled()
                && activity.findViewById(R.id.progress_content).getVisibility() == View.VISIBLE, 20000);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView runInBackground = (TextView) toolbar.getMenu().findItem(R.id.action_run_in_backgorund).getActionView();
        assertEquals(activity.getString(R.string.fmc_run_in_bg), runInBackground.getText().toString());

        // progress shows in the foreground notification, which returns to this screen
        TestMedia.await(() -> progressNotification(service.get()) != null, 10000);
        // The same immutability rule holds for the progress notification, with id 1 as read by
        // progressNotification.
        assertTrue(shadowOf(progressNotification(service.get())).isImmutable());

        // while the service runs, the report takes the banner id the service keeps
        FFmpegProcess shown = FFmpegProcess.create(null, gif.getPath(), 1000, "long.gif");
        Activity report = Host.start(ConvertReportActivity.getIntent(app, new FFmpegProcess[]{shown}, null));
        ViewGroup banner = report.findViewById(R.id.banner_parent);
        assertEquals(1, banner.getChildCount());
        assertEquals("banner-unit", ((AdView) banner.getChildAt(0)).getAdUnitId());

        MultiConvertService.setPlayBeepWhenFinished(true); // as onStop does when the user leaves
        // The click asks for the service, which the controller then delivers with start id 2.
        cancel.performClick();
        Intent cancelIntent = shadowOf(app).getNextStartedService();
        service.withIntent(cancelIntent).startCommand(0, 2);
        // Cancel-all before the next command starts, 200 ms after the cancel, also ends the run.
        service.withIntent(MultiConvertService.getCancelAllIntent(app)).startCommand(0, 3);
        TestMedia.await(() -> !MultiConvertService.isRunning(), 10000);
        TestMedia.await(() -> !ffmpegWriting(gif), 5000);
        // Neither the cancelled output nor the never-started second output is left on disk.
        assertFalse(gif.exists() || next.exists());
        // With the finish beep enabled above, the end of the run vibrates for 200 ms.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Host.idle(300); // lets the click guard re-enable clicks for later tests
    }

    @Test
    public void aScreenRecreatedByARotationDoesNotSendItsCommandsAgain() {
        File gif = new File(folder.getRoot(), "clip.gif");
        Intent intent = MultiConvertActivity.getStartIntent(app, null, R.drawable.fmc_ic_processing_28,
                "banner-unit", "interstitial-unit", MultiConvertActivity.ProcessBuilder.obtain()
                        .addFfmpegProcess(gifCommand("clip.mp4", gif), gif.getPath(), "clip.gif", 2000));
        // The original and the recreated activity together must request the service once.
        Host.startAndRecreate(MultiConvertActivity.class, intent);
        assertNotNull(shadowOf(app).getNextStartedService());
        // A second pending service start would mean the recreated screen sent its commands again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void openingAResultNoAppCanShowKeepsTheReport() throws Exception {
        // An empty file named frame.png, marked as a successful result so its row offers actions.
        FFmpegProcess frame = FFmpegProcess.create(null, folder.newFile("frame.png").getPath(), 1000, "frame.png");
        frame.status = FFmpegProcess.Status.SUCCESS;
        Activity report = Host.start(ConvertReportActivity.getIntent(app, new FFmpegProcess[]{frame}, null));
        Host.idle(100);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. Opening the PNG therefore finds no app.
        shadowOf(app).checkActivities(true);
        RecyclerView list = report.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_open).performClick();
        Host.idle(300); // lets the click guard re-enable clicks for later tests
        assertFalse(report.isFinishing());
    }

    /** Hears only the start of each command. */
    private abstract static class StartWatcher implements MultiConvertService.MultiConvertCallBack {
        public void onCancelProcess(FFmpegProcess process) {}
        public void onEnd(Exception exception, List<FFmpegProcess> allProcesses) {}
        public void onFinishProcess(FFmpegProcess process) {}
        public void onStart(List<FFmpegProcess> allProcesses) {}
        public void updateProgress(FFmpegProcess process, int progress) {}
        public void onNewListAdded(List<FFmpegProcess> newProcesses) {}
    }

    private static PendingIntent progressNotification(MultiConvertService service) {
        Notification notification = shadowOf((NotificationManager) service.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Null until notification 1 is posted, which is what the await before it polls for.
        return notification == null ? null : notification.contentIntent;
    }

    /** Whether an ffmpeg process writing the given output is alive. */
    private static boolean ffmpegWriting(File out) {
        // Needs both "ffmpeg" and the output path in one command line. A process whose command
        // line is unavailable counts as not writing.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine()
                .map(c -> c.contains("ffmpeg") && c.contains(out.getPath())).orElse(false));
    }
}
