/*
 * Unit tests of MediaConfigHelper's pure rules, run under Robolectric. The rules covered are:
 * reading frame sizes, the audio formats and bitrate modes each format allows, snapping a
 * requested value to the nearest allowed one, default settings for a target format, the FFmpeg
 * options built from settings, and settings read back from result JSON. Each assertion gives one
 * input and the exact string or map expected, so together they list the fallback values the helper
 * uses.
 */
package com.galvolix.audiovideoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaConfigHelperTest {

    @Test
    public void parseWHReadsTheFirstTokenAndRefusesBadSizes() {
        // Only the first token is read, and either 'x' or 'X' separates: "1280X720 (720p)" gives
        // 1280 by 720.
        assertEquals(new Point(1280, 720), MediaConfigHelper.parseWH("1280X720 (720p)"));
        // A zero or missing side, non-digits or null all give null instead of a Point.
        assertNull(MediaConfigHelper.parseWH("0x720"));
        assertNull(MediaConfigHelper.parseWH("1280x"));
        assertNull(MediaConfigHelper.parseWH("axb"));
        assertNull(MediaConfigHelper.parseWH(null));
    }

    @Test
    public void audioFormatsFollowTheVideoFormatAndCodec() {
        // The audio formats depend on both the container and the video codec.
        assertEquals(Arrays.asList("aac", "mp3"),
                MediaConfigHelper.VideoSettings.getSupportedAudioFormats("mp4", "h264"));
        // 3gp with h.264 or mpeg4 drops mp3
        assertEquals(Collections.singletonList("aac"),
                MediaConfigHelper.VideoSettings.getSupportedAudioFormats("3gp", "mpeg4"));
        assertEquals(Collections.singletonList("amr"),
                MediaConfigHelper.VideoSettings.getSupportedAudioFormats("3gp", "h263"));
        assertEquals(Collections.singletonList("ogg"),
                MediaConfigHelper.VideoSettings.getSupportedAudioFormats("webm", "libvpx"));
    }

    @Test
    public void bitrateListsAndModesPerFormat() {
        assertEquals(Arrays.asList("cbr", "vbr"), MediaConfigHelper.AudioSettings.getSupportedBitrateMode("mp3"));
        assertEquals(Collections.singletonList("cbr"), MediaConfigHelper.AudioSettings.getSupportedBitrateMode("aac"));
        assertTrue(MediaConfigHelper.AudioSettings.getVbr("aac").isEmpty());
        // In VBR mode the value is a quality level shown with its rate hint; in CBR mode it is
        // shown in kb/s.
        assertEquals("5 ( < 150 kbps)", MediaConfigHelper.getValidAudioBitrate("mp3", "5", "vbr"));
        assertEquals("100 kb/s", MediaConfigHelper.getValidAudioBitrate("aac", "100", "cbr"));
        // A rate that is not listed snaps to a listed one: amr at "13" gives "12.2 kb/s".
        assertEquals("12.2 kb/s", MediaConfigHelper.getValidAudioBitrate("amr", "13", "cbr"));
        // A mode the format does not support falls back to CBR, shown in upper case.
        assertEquals("CBR", MediaConfigHelper.getValidAudioBitrateMode("aac", "vbr"));
        assertEquals("stereo", MediaConfigHelper.getValidAudioChannel("aac", "2"));
        // AMR lists only mono, so two channels fall back to it.
        assertEquals("mono", MediaConfigHelper.getValidAudioChannel("amr", "2"));
        assertTrue(MediaConfigHelper.AudioSettings.isLooslessAudioFormat("flac"));
        assertFalse(MediaConfigHelper.AudioSettings.isLooslessAudioFormat("ogg"));
    }

    @Test
    public void frameSizesAndRatesAreValidatedPerCodec() {
        // Known sizes get their labels, and sizes are capped per codec: mpeg4 brings 3840x2160
        // down to "1920x1080 (1080p)", and h263 turns 320x240 into "176x144 (QCIF)".
        assertEquals("1280x720 (720p)", MediaConfigHelper.getValidFrameSize("1280x720", "h264"));
        assertEquals("1920x1080 (1080p)", MediaConfigHelper.getValidFrameSize("3840x2160", "mpeg4"));
        assertEquals("176x144 (QCIF)", MediaConfigHelper.getValidFrameSize("320x240", "h263"));
        // An odd size is brought down to even numbers, 323x241 gives 322x240, and the "h.264"
        // display name is accepted like "h264".
        assertEquals("322x240", MediaConfigHelper.getValidFrameSize("323x241", "h.264"));
        // 1080x2400 becomes 864x1920, with both sides scaled by 0.8, so the 9:20 shape is kept.
        assertEquals("864x1920", MediaConfigHelper.getValidFrameSize("1080x2400", "vp8"));
        // An unreadable size falls back to "854X480 (480p)".
        assertEquals("854X480 (480p)", MediaConfigHelper.getValidFrameSize("none", "mpeg4"));
        // "29.97 fps" counts as valid, while "60" is above the limit.
        assertTrue(MediaConfigHelper.isValidFrameRate("29.97 fps"));
        assertFalse(MediaConfigHelper.isValidFrameRate("60"));
        // Out-of-range rates are clamped to the 1 to 30 fps range and shown with one decimal
        // place.
        assertEquals("30.0 fps", MediaConfigHelper.getValidVideoFrameRate("60"));
        assertEquals("1.0 fps", MediaConfigHelper.getValidVideoFrameRate("0.5"));
    }

    @Test
    public void defaultVideoSettingsPickTheOriginalAudioWhenSupported() {
        // Format names are matched without regard to case ("MP4"), and "25 fps" is stored as
        // "25.0".
        Map<String, String> s = MediaConfigHelper.getDefaultVideoSettings("MP4", "25 fps", "640x360",
                "mp3", 1000, 1000, true, false, null);
        assertEquals("h264", s.get(MediaConfigHelper.ARG_VIDEO_CODEC));
        assertEquals("640x360", s.get(MediaConfigHelper.ARG_VIDEO_FRAME_SIZE));
        assertEquals("25.0", s.get(MediaConfigHelper.ARG_VIDEO_FRAME_RATE));
        // The original mp3 audio is kept because mp4 with h264 allows it, and it gets the
        // libmp3lame encoder at 128.
        assertEquals("mp3", s.get(MediaConfigHelper.ARG_AUDIO_FORMAT));
        assertEquals("libmp3lame", s.get(MediaConfigHelper.ARG_AUDIO_CODEC));
        assertEquals("128", s.get(MediaConfigHelper.ARG_AUDIO_BITRATE));

        // Passing the earlier map back in replaces its values. 3gp gets h263 at 176x144, and
        // because aac is not allowed there, amr at 8000 Hz mono is used.
        s = MediaConfigHelper.getDefaultVideoSettings("3gp", "", "", "aac", 0, 0, true, false, s);
        assertEquals("h263", s.get(MediaConfigHelper.ARG_VIDEO_CODEC));
        assertEquals("176x144", s.get(MediaConfigHelper.ARG_VIDEO_FRAME_SIZE));
        assertEquals("amr", s.get(MediaConfigHelper.ARG_AUDIO_FORMAT));
        assertEquals("8000", s.get(MediaConfigHelper.ARG_AUDIO_SAMPLE_RATE));
        assertEquals("1", s.get(MediaConfigHelper.ARG_AUDIO_CHANNEL));

        s = MediaConfigHelper.getDefaultVideoSettings("webm", "", "", "", 0, 0, false, false, null);
        // With audio turned off and no source audio format, no audio format is set at all.
        assertNull(s.get(MediaConfigHelper.ARG_AUDIO_FORMAT));
    }

    @Test
    public void ffmpegAudioOptionsForLossyAndLosslessSettings() {
        Map<String, String> opts = MediaConfigHelper.getFFmpegAudioOptionsFromSettings(
                MediaConfigHelper.getDefaultAudioSettings("ogg", null));
        // The comparison is on toString, so it also checks the order in which the returned map
        // iterates its keys.
        assertEquals("{-acodec=libvorbis, -ar=44100, -ac=2, -b:a=160k}", opts.toString());

        Map<String, String> wav = MediaConfigHelper.getDefaultAudioSettings("wav", new HashMap<>());
        // wav has no bitrate option and lists its pcm codec last.
        assertEquals("{-ar=44100, -ac=2, -acodec=pcm_s24le}",
                MediaConfigHelper.getFFmpegAudioOptionsFromSettings(wav).toString());

        Map<String, String> flac = MediaConfigHelper.getDefaultAudioSettings("flac", null);
        // flac has no bitrate option and sets a sample format instead, here at 48000 Hz.
        assertEquals("{-acodec=flac, -ar=48000, -ac=2, -sample_fmt=s32}",
                MediaConfigHelper.getFFmpegAudioOptionsFromSettings(flac).toString());
    }

    @Test
    public void settingsJsonIsReadBack() {
        Map<String, String> s = MediaConfigHelper.getSettingsFromJson("{\"is_video\":true,"
                + "\"video_info\":{\"format\":\"webm\",\"codec\":\"libvpx\",\"has_audio\":true,"
                + "\"quality\":\"odd\",\"frame_rate\":\"15\",\"rotation\":\"90\",\"scale\":\"640x360\"},"
                + "\"audio_info\":{\"is_lossless\":false,\"format\":\"ogg\",\"codec\":\"libvorbis\","
                + "\"bitrate_mode\":\"CBR\",\"bitrate\":\"128k\",\"sample_rate\":\"48000\",\"channels\":1}}");
        // An unknown quality value ("odd") falls back to "HIGH".
        assertEquals("HIGH", s.get(MediaConfigHelper.ARG_VIDEO_QUALITY));
        assertEquals("640x360", s.get(MediaConfigHelper.ARG_VIDEO_FRAME_SIZE));
        // "128k" is read back as "128", and the channel number 1 is read back as the string "1".
        assertEquals("128", s.get(MediaConfigHelper.ARG_AUDIO_BITRATE));
        assertEquals("1", s.get(MediaConfigHelper.ARG_AUDIO_CHANNEL));
        // An empty string gives null rather than an empty map.
        assertNull(MediaConfigHelper.getSettingsFromJson(""));
    }
}
