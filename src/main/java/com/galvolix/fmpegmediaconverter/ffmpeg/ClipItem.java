/*
 * Holds the details read for one media file as plain public strings, and answers whether the file
 * has video, whether it has audio and whether anything was read at all. A stream counts as present
 * only when its codec is non-empty and not the text "null".
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.text.TextUtils;

/**
 * One media file as ffmpeg describes it (`ffmpeg -i`): FmpegMgr's info parser fills the fields
 * from the lowercased output. A value ffmpeg did not report stays null, or arrives as the text
 * "null".
 */
public class ClipItem {
    public String path;
    /** As printed, e.g. "00:00:02.00"; durationInMilli is -1 when it can't be read. */
    public String duration;
    public long durationInMilli;
    public String videoCodec;
    /** e.g. "320x240" */
    public String frameSize;
    public String videoBitrate;
    /** e.g. "10 fps" */
    public String frameRate;
    public String audioCodec;
    /** e.g. "44100 hz" */
    public String audioFrequency;
    /** "mono" or "stereo" */
    public String audioMode;
    public String audioBitrate;
    public String rotate;

    public ClipItem(String path) {
        this.path = path;
    }

    public boolean isVideo() {
        return isSet(videoCodec);
    }

    public boolean hasAudio() {
        return isSet(audioCodec);
    }

    /** True once ffmpeg has reported a duration or any stream for the file. */
    public boolean isRead() {
        // FMCUtils treats false here as a file that could not be read and fails the whole batch.
        return duration != null || isVideo() || hasAudio();
    }

    /**
     * The comparison ignores case, so "NULL" is treated the same as "null".
     */
    private static boolean isSet(String value) {
        return !TextUtils.isEmpty(value) && !value.equalsIgnoreCase("null");
    }
}
