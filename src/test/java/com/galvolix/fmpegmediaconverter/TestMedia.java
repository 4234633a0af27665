/*
 * Helpers shared by the converter tests. They build real media files with the ffmpeg found on the
 * PATH, reset FmpegMgr's static singleton, end stray processes and poll while the main looper
 * runs. When no ffmpeg is found, start() throws IOException; a non-zero exit or missing output
 * throws IllegalStateException.
 */
package com.galvolix.fmpegmediaconverter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test media made with Debian's ffmpeg, and a wait that lets the main looper run. */
public final class TestMedia {

    private TestMedia() {}

    /** A 2 s, 320x240, 10 fps MPEG-4 video, with a sine audio track when asked. */
    public static File video(File dir, String name, boolean audio) throws Exception {
        return video(dir, name, 2, "320x240", audio);
    }

    /** A 10 fps MPEG-4 test-pattern video of the given length and size, with a sine track when asked. */
    public static File video(File dir, String name, int seconds, String size, boolean audio) throws Exception {
        File out = new File(dir, name);
        // -y overwrites an existing output and -v error keeps the log short. For example, seconds
        // 4 and size 160x120 give the input testsrc=duration=4:size=160x120:rate=10.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=10"));
        // A second generated input of the same length, encoded as AAC.
        if (audio) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:a", "aac"));
        cmd.addAll(Arrays.asList("-c:v", "mpeg4", out.getPath()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps a full pipe from stalling ffmpeg.
        p.getInputStream().readAllBytes();
        // The command is part of the message so a failure shows exactly what ran.
        if (p.waitFor() != 0 || !out.isFile()) throw new IllegalStateException("ffmpeg failed: " + cmd);
        return out;
    }

    /**
     * Forgets the FmpegMgr singleton as a new app process would; Robolectric keeps statics
     * between tests, while each test has its own data dir.
     */
    public static void newProcess() throws ReflectiveOperationException {
        // Reflection on the field name; renaming sInstance makes this throw NoSuchFieldException.
        Field instance = FmpegMgr.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Ends the processes whose command line names the folder, such as an ffmpeg left running. */
    public static void stopProcessesUsing(File dir) {
        // Matches by substring of the command line, so any process naming the path is ended, not
        // only ffmpeg. A process whose command line is unavailable is skipped.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                .map(c -> c.contains(dir.getPath())).orElse(false)).forEach(ProcessHandle::destroy);
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The timeout is counted in wall-clock time and checked only between passes. A pass can
        // therefore run past it by one pass, about 20 ms plus the check.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass advances the looper's clock 20 ms and also sleeps 20 ms of real time, so
            // worker threads and child processes make progress too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
