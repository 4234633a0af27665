/*
 * Runs FMCUtils.getFileInfo under Robolectric on real media that TestMedia generates, read through
 * the ffmpeg wrapper that Host installs. There is also one check of Utils.unzip. The listener
 * writes into the shared fields answer and answered, and read blocks until answered is true, so
 * each test calls read once per file and checks answer afterwards. A null answer marks the error
 * path, which is why the error tests first set answer to an empty array.
 */
package com.galvolix.fmpegmediaconverter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.galvolix.fmpegmediaconverter.TestMedia;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FMCUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the listener answered: the items, or null after onError. */
    private ClipItem[] answer;
    /**
     * read resets this to false before each call, so a callback from an earlier read cannot end
     * the next wait.
     */
    private boolean answered;

    @Before
    public void setUp() throws Exception {
        TestMedia.newProcess();
    }

    private void read(String path) throws InterruptedException {
        answered = false;
        FMCUtils.getFileInfo(app, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem... items) {
                answer = items;
                answered = true;
            }

            @Override
            public void onError() {
                answer = null;
                answered = true;
            }
        }, path);
        // Polls the flag for up to 30000 ms. Both callbacks set it, so either a result or an error
        // ends the wait.
        TestMedia.await(() -> answered, 30000);
    }

    @Test
    public void readsAVideoWithAndWithoutAudio() throws Exception {
        // Must run before the first lookup so the manager finds the wrapper script; the later
        // assertion checks that the manager resolved to this same file.
        File binary = Host.installFfmpeg(app);

        read(TestMedia.video(folder.getRoot(), "with-audio.mp4", true).getPath());
        ClipItem clip = answer[0];
        assertEquals(binary.getAbsolutePath(), FmpegMgr.getInstance(app).getBinaryPath());
        assertTrue(clip.isVideo());
        assertEquals("mpeg4", clip.videoCodec);
        assertEquals("320x240", clip.frameSize);
        assertEquals("10 fps", clip.frameRate);
        // Allows 100 ms either way around 2000, so a generated two-second clip passes even if its
        // reported length is slightly off.
        assertEquals(2000, clip.durationInMilli, 100);
        assertTrue(clip.hasAudio());
        assertEquals("aac", clip.audioCodec);

        read(TestMedia.video(folder.getRoot(), "silent.mp4", false).getPath());
        assertTrue(answer[0].isVideo());
        assertFalse(answer[0].hasAudio());
    }

    @Test
    public void aFileThatIsNotMediaEndsInOnError() throws Exception {
        Host.installFfmpeg(app);
        File text = folder.newFile("notes.mp4");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a video");
        }
        // Starts non-null so that assertNull can only pass if onError replaced it.
        answer = new ClipItem[0];
        read(text.getPath());
        assertNull(answer);
    }

    @Test
    public void withoutTheBinaryTheManagerIsMadeAndReadingEndsInOnError() throws Exception {
        // no libffmpeg.so anywhere: the lookup must not reach NativeLoader's JNI library
        new File(app.getApplicationInfo().dataDir, "lib/libffmpeg.so").delete();
        // With lib/libffmpeg.so deleted, getInstance must still return a manager, and reading a
        // file through it must then end in onError.
        assertNotNull(FmpegMgr.getInstance(app));
        answer = new ClipItem[0];
        read(TestMedia.video(folder.getRoot(), "clip.mp4", false).getPath());
        assertNull(answer);
    }

    @Test
    public void unzipMakesTheFoldersItsEntriesLieIn() throws Exception {
        File archive = new File(folder.getRoot(), "clips.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("gifs/a.gif"));
            zip.write("GIF89a".getBytes());
        }
        // Gets only the archive path; the test expects extraction next to the archive into a
        // folder named after it without ".zip", including the nested gifs folder.
        assertTrue(Utils.unzip(archive.getPath()));
        // Six bytes is the length of "GIF89a", so the entry's content was written out in full.
        assertEquals(6, new File(folder.getRoot(), "clips/gifs/a.gif").length());
    }
}
