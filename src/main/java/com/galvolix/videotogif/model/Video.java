/*
 * Holds the technical metadata of one video file, built from a ClipItem by createFrom and passed
 * between Android components as a Parcelable. createFrom copies the clip's fields through the
 * setters, which replace null or the text "null" with an empty string. It also swaps the frame
 * size's width and height for rotations whose remainder is not 0 or 180. Setting the frame size
 * normalizes it and derives the orientation from it. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, because a Parcel is read back by position.
 */
package com.galvolix.videotogif.model;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvolix.audiovideoconfig.MediaConfigHelper;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.videotogif.utils.Utils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Locale;

public class Video implements Parcelable {

    /**
     * Only setFrameSize assigns this field, and it is not written to the Parcel, so a Video
     * rebuilt by the Parcel constructor holds null here.
     */
    private ORIENTATION orientation;
    private String name;
    private long size;
    private int id;
    private String filePath;
    private String thumbPath;
    private boolean checked;

    private String audioCodec;
    private String videoCodec;
    private String videoFormat;

    private String durationStr;
    private long duration;

    private String frameSize;
    private String frameRate;
    private String audioBitrate;
    private String audioChannel;
    private String videoBitrate;

    private int rotation;
    private boolean hasAudio;

    private String audioSampleRate;

    public Video() {
    }

    /**
     * Assigns the fields directly rather than through the setters, so values come back exactly as
     * they were written and orientation is not recomputed.
     */
    protected Video(Parcel in) {
        videoCodec = in.readString();
        audioCodec = in.readString();
        videoFormat = in.readString();
        durationStr = in.readString();
        frameSize = in.readString();
        frameRate = in.readString();
        audioBitrate = in.readString();
        audioChannel = in.readString();
        videoBitrate = in.readString();
        rotation = in.readInt();
        hasAudio = in.readByte() != 0;
        name = in.readString();
        duration = in.readLong();
        size = in.readLong();
        id = in.readInt();
        filePath = in.readString();
        thumbPath = in.readString();
        checked = in.readByte() != 0;
        audioSampleRate = in.readString();
    }

    public static Video createFrom(Context context, ClipItem source) {
        // A null source gives a null Video, so callers must check the result.
        if (source == null) return null;
        Video video = new Video();
        video.setFilePath(source.path);
        video.setName(Utils.retrieveMediaTitle(context, source.path));
        video.setDuration(source.durationInMilli);
        video.setAudioBitrate(source.audioBitrate);
        video.setAudioCodec(source.audioCodec);
        video.setDuration(source.durationInMilli);
        video.setDurationStr(source.duration);
        video.setFrameRate(source.frameRate);
        video.setVideoBitrate(source.videoBitrate);
        video.setAudioSampleRate(source.audioFrequency);
        video.setAudioChannel(source.audioMode);
        video.setVideoCodec(source.videoCodec);
        String format = FileUtils.getExtension(source.path);
        // Drops the first character of the extension, so ".mp4" becomes "mp4"; an empty or
        // one-character value is kept as it is.
        video.setVideoFormat(!TextUtils.isEmpty(format) && format.length() > 1 ? format.substring(1) : format);
        // Must run before the next line, because getActualFrameSize reads the rotation stored
        // here.
        video.setRotation(source.rotate);
        video.setFrameSize(getActualFrameSize(source.frameSize, video.getRotation()));
        // Size comes from the file on disk; File.length returns 0 when the path does not exist.
        video.setSize(new File(source.path).length());
        video.setHasAudio(source.hasAudio());
        return video;
    }

    protected static String getActualFrameSize(String frameSize, int rotation) {
        // Brings a negative rotation into the positive range: -90 gives -90 % 360 = -90, then 360
        // + -90 = 270, so it is treated like 270.
        int mod = rotation >= 0 ? rotation % 360 : 360 + rotation % 360;
        // a quarter-turn rotation swaps width and height
        if (mod != 0 && mod != 180) {
            Point size = MediaConfigHelper.parseWH(frameSize);
            // When parseWH cannot read the text, the original string is kept.
            if (size == null) return frameSize;
            // Writes height first, so "1920x1080" at rotation 90 becomes "1080x1920"; Locale.US
            // keeps the digits ASCII.
            return String.format(Locale.US, "%dx%d", size.y, size.x);
        }
        return frameSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        // The same rule holds for every String setter: null or "null" in any case is stored as "",
        // so getters return "" for a field that was set with a missing value.
        this.audioCodec = audioCodec == null || audioCodec.equalsIgnoreCase("null") ? "" : audioCodec;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec == null || videoCodec.equalsIgnoreCase("null") ? "" : videoCodec;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(String videoFormat) {
        this.videoFormat = videoFormat == null || videoFormat.equalsIgnoreCase("null") ? "" : videoFormat;
    }

    public String getDurationStr() {
        return durationStr;
    }

    public void setDurationStr(String duration) {
        this.durationStr = duration == null || duration.equalsIgnoreCase("null") ? "" : duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(String frameSize) {
        this.frameSize = frameSize == null || frameSize.equalsIgnoreCase("null") ? "" : frameSize;
        // Orientation is refreshed only here, so frame sizes must go through this setter to keep
        // the two in step; checkOrientation may also rewrite frameSize.
        orientation = checkOrientation();
    }

    public String getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate == null || frameRate.equalsIgnoreCase("null") ? "" : frameRate;
    }

    public String getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(String audioBitrate) {
        this.audioBitrate = audioBitrate == null || audioBitrate.equalsIgnoreCase("null") ? "" : audioBitrate;
    }

    public String getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(String videoBitrate) {
        this.videoBitrate = videoBitrate == null || videoBitrate.equalsIgnoreCase("null") ? "" : videoBitrate;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        try {
            // A null or non-numeric string makes parseInt throw NumberFormatException, which
            // leaves rotation at 0.
            this.rotation = Integer.parseInt(rotation);
            // Keeps the value within 0 to 359 for typical inputs: "450" gives 90 and "-90" gives
            // -90 + 360 = 270.
            this.rotation = this.rotation >= 0 ? this.rotation % 360 : this.rotation % 360 + 360;
        } catch (NumberFormatException e) {
            this.rotation = 0;
        }
    }

    public void setRotation(int rotation) {
        // Unlike the String overload, this stores the value without reducing it.
        this.rotation = rotation;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public String getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(String audioSampleRate) {
        this.audioSampleRate = audioSampleRate == null || audioSampleRate.equalsIgnoreCase("null") ? "" : audioSampleRate;
    }

    public String getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(String audioChannel) {
        this.audioChannel = audioChannel == null || audioChannel.equalsIgnoreCase("null") ? "" : audioChannel;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order of the Parcel constructor, so adding or moving a field
        // means changing both.
        dest.writeString(videoCodec);
        dest.writeString(audioCodec);
        dest.writeString(videoFormat);
        dest.writeString(durationStr);
        dest.writeString(frameSize);
        dest.writeString(frameRate);
        dest.writeString(audioBitrate);
        dest.writeString(audioChannel);
        dest.writeString(videoBitrate);
        dest.writeInt(rotation);
        dest.writeByte((byte) (hasAudio ? 1 : 0));
        dest.writeString(name);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeInt(id);
        dest.writeString(filePath);
        dest.writeString(thumbPath);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(audioSampleRate);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    /**
     * Has a side effect: it replaces frameSize with its lower-cased first token. Missing, zero,
     * negative or non-numeric dimensions count as LANDSCAPE.
     */
    private ORIENTATION checkOrientation() {
        if (frameSize == null) {
            frameSize = "";
        }
        // Lowercasing lets an upper-case "X" separator split too, and only the first
        // space-separated token is kept: "1920X1080 [SAR 1:1]" becomes "1920x1080".
        frameSize = frameSize.toLowerCase().split(" ")[0];
        int width = -1;
        int height = -1;
        if (frameSize != null) {
            String[] widthHeight = frameSize.split("x");
            // Needs exactly two parts, so "" or "1920x1080x3" count as LANDSCAPE.
            if (widthHeight.length == 2) {
                try {
                    width = Integer.parseInt(widthHeight[0]);
                    height = Integer.parseInt(widthHeight[1]);
                    if (width <= 0 || height <= 0) {
                        return ORIENTATION.LANDSCAPE;
                    }
                } catch (NumberFormatException e) {
                    return ORIENTATION.LANDSCAPE;
                }
            } else {
                return ORIENTATION.LANDSCAPE;
            }
        }
        // For example, 1080x1920 gives PORTRAIT, 500x500 gives SQUARE and 1920x1080 gives
        // LANDSCAPE.
        return width < height ? ORIENTATION.PORTRAIT : (width == height ? ORIENTATION.SQUARE : ORIENTATION.LANDSCAPE);
    }

    public ORIENTATION getOrientation() {
        return orientation;
    }

    public enum ORIENTATION {
        LANDSCAPE, PORTRAIT, SQUARE
    }

}
