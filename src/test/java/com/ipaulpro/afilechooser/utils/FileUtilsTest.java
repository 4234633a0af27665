package com.ipaulpro.afilechooser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namesAndTypesComeFromTheExtension() {
        assertEquals(".mp4", FileUtils.getExtension("/a/b.c/clip.mp4"));
        assertEquals("", FileUtils.getExtension("/a/b.c/clip"));
        assertEquals("clip.mp4", FileUtils.getNameWithExtension("/a/clip.mp4"));
        assertEquals("image/gif", FileUtils.getMimeType(new File("/a/out.GIF")));
        assertEquals(1, FileUtils.getFileType("/a/out.gif"));
        assertEquals(2, FileUtils.getFileType("/a/song.mp3"));
        assertEquals(3, FileUtils.getFileType("/a/clip.mp4"));
        assertEquals(0, FileUtils.getFileType("/a/notes"));
    }

    @Test
    public void deleteFileRemovesAFolderWithItsContent() throws Exception {
        File dir = folder.newFolder("bin");
        assertTrue(new File(dir, "sub").mkdir());
        assertTrue(new File(dir, "sub/file").createNewFile());
        assertTrue(FileUtils.deleteFile(dir.getPath()));
        assertFalse(dir.exists());
        assertTrue(FileUtils.createDir(dir));
        assertTrue(dir.isDirectory());
    }
}
