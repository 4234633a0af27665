/*
 * Turns loosely typed user or JSON input into normalized string maps of audio and video conversion
 * settings, keyed by the ARG_ constants, and turns those maps back into ffmpeg-style option maps.
 * The nested VideoSettings and AudioSettings classes hold static lookup tables, filled once in
 * static initializers. The tables list the containers, codecs, frame sizes, sample rates,
 * bitrates, bit depths and channels each format accepts, and one preferred entry for each. The
 * getValid* methods snap or clamp a single value to these tables, and getDefaultVideoSettings and
 * getDefaultAudioSettings build whole maps from the preferred entries. getVideoCodecOptions and
 * getFFmpegAudioOptionsFromSettings read chosen values out as flag-to-value pairs in insertion
 * order. Many values travel as display text such as "1280x720 (720p)" or "44100 Hz", so most
 * methods keep only the text before the first space.
 */
package com.galvolix.audiovideoconfig;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvolix.audiovideoconfig.deviceyearclass.CodecSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MediaConfigHelper {

    // Cap passed to constraintFrameSize; it limits the longer side of a frame, so a portrait frame
    // is capped by its height.
    private static final int MAX_FRAME_WIDTH = 1920;
    private static final int MAX_FRAME_HEIGHT = 1080;
    // Keys of the settings maps filled and read below; the string values are the actual keys under
    // which entries are stored and looked up, so changing one changes every map built with it.
    public static final String ARG_VIDEO_FORMAT = "ARG_VIDEO_FORMAT";
    static final String ARG_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    static final String ARG_VIDEO_CODEC = "ARG_VIDEO_CODEC";
    public static final String ARG_VIDEO_CAN_HAS_AUDIO = "ARG_VIDEO_Can_HAS_AUDIO";
    public static final String ARG_VIDEO_HAS_AUDIO = "ARG_VIDEO_HAS_AUDIO";

    public static final String ARG_AUDIO_FORMAT = "ARG_AUDIO_FORMAT";
    public static final String ARG_AUDIO_CODEC = "ARG_AUDIO_CODEC";
    public static final String ARG_AUDIO_IS_LOOSLESS = "ARG_AUDIO_IS_LOOSLESS";
    public static final String ARG_AUDIO_IN_VIDEO_IS_LOCKED = "ARG_AUDIO_IN_VIDEO_IS_LOCKED";
    public static final String ARG_AUDIO_QUALITY = "ARG_AUDIO_QUALITY";
    public static final String ARG_AUDIO_BITRATE_MODE = "ARG_BITRATE_MODE";
    public static final String ARG_AUDIO_SAMPLE_RATE = "ARG_AUDIO_SAMPLE_RATE";
    public static final String ARG_AUDIO_CHANNEL = "ARG_AUDIO_CHANNEL";
    public static final String ARG_AUDIO_BIT_DEPTH = "ARG_AUDIO_BIT_DEPTH";
    public static final String ARG_AUDIO_BITRATE = "ARG_BITRATE";

    public static final String ARG_VIDEO_MAIN_BITRATE = "ARG_VIDEO_MAIN_BITRATE";
    public static final String ARG_VIDEO_FRAME_RATE = "ARG_VIDEO_FRAME_RATE";
    public static final String ARG_VIDEO_QUALITY = "ARG_VIDEO_QUALITY";
    public static final String ARG_VIDEO_FRAME_SIZE = "ARG_VIDEO_FRAME_SIZE";
    public static final String ARG_VIDEO_ROTATION = "ARG_VIDEO_ROTATION";

    // getDefaultVideoSettings writes these with the same values as ARG_VIDEO_FRAME_SIZE and
    // ARG_VIDEO_FRAME_RATE, giving a second copy under separate keys.
    public static final String ARG_ORIGINAL_VIDEO_FRAME_SIZE = "ARG_ORIGINAL_VIDEO_FRAME_SIZE";
    public static final String ARG_ORIGINAL_VIDEO_FRAME_RATE = "ARG_ORIGINAL_VIDEO_FRAME_RATE";

    public static final int VIDEO_TYPE = 1;
    public static final int AUDIO_TYPE = 2;

    // Video bitrates in kb/s: getValidVideoBitrate keeps values from 5 to 50000 inclusive and uses
    // 1000 for anything outside or unparseable.
    static final int PREFERRED_VIDEO_BITRATE = 1000;
    static final int MAX_VIDEO_BITRATE = 50000;
    static final int MIN_VIDEO_BITRATE = 5;
    // Inclusive frame rate bounds shared by isValidFrameRate and getValidVideoFrameRate.
    static final int MAX_VIDEO_FRAME_RATE = 30;
    static final int MIN_VIDEO_FRAME_RATE = 1;
    static final String NO_CHANGE_VALUE = "N/A";

    // Formatted once with one decimal, giving "30.0" and "1.0", so a clamped frame rate reads the
    // same way as a whole in-range rate, which getValidVideoFrameRate also prints with one
    // decimal.
    static final String MAX_FRAME_RATE_FORMATTED =
            String.format(Locale.US, "%.1f", (float) MAX_VIDEO_FRAME_RATE);
    static final String MIN_FRAME_RATE_FORMATTED =
            String.format(Locale.US, "%.1f", (float) MIN_VIDEO_FRAME_RATE);
    // Multiplier applied by both calculateVideoBitrate overloads to every result they return other
    // than 0.
    static final float BITRATE_INCREASE_FACTOR = 1.1f; //10%
    // Writes the preferred audio settings for a format into the given map, or a new one, and
    // returns it. Entries under other keys are kept, which lets getDefaultVideoSettings add audio
    // keys to its video map. An empty or unknown format falls back to AAC. For AAC the result is
    // format aac, codec aac, sample rate 44100, channels 2, lossless false, mode cbr and bitrate
    // 160. For WAV it is codec "", 44100, 2, lossless true and bit depth 24.
    @NonNull
    public static Map<String, String> getDefaultAudioSettings(@Nullable String targetFormat,
                                                              @Nullable Map<String, String> settings) {
        if(TextUtils.isEmpty(targetFormat)) targetFormat = "";
        if(settings == null) settings = new HashMap<>();

        targetFormat =  targetFormat.toLowerCase().trim();
        // isValidAudioFormat accepts only the eight listed audio formats, so anything else,
        // including a video container name such as mp4, becomes AAC.
        String formatName = AudioSettings.isValidAudioFormat(targetFormat) ?
                targetFormat : AudioSettings.AAC_FORMAT; // Defaultl format
        String audioCodec = AudioSettings.getFfmpegCodecStr(formatName);
        settings.put(ARG_AUDIO_FORMAT, formatName);
        settings.put(ARG_AUDIO_CODEC, audioCodec);

        // Find sample rate
        List<String> sampleRates = AudioSettings.getSampleRates(formatName);
        // The get below needs a non-negative index; every listed format has its preferred rate
        // (8000, 44100 or 48000 Hz) in its own list, so for a valid format idx is not -1.
        // Splitting "44100 Hz" on the space stores just "44100".
        int idx = AudioSettings.getPreferredSampleRatesIndx(formatName); //Preferred sample rate index
        settings.put(ARG_AUDIO_SAMPLE_RATE, sampleRates.get(idx).split(" ")[0]);

        // find preferred channel
        idx = AudioSettings.getPreferredAudioChannelIndx(formatName);
        // The channel is stored as a count: any name other than mono, which here means stereo,
        // becomes "2" and mono becomes "1". AMR and 3GP list only mono and get "1".
        String channel = AudioSettings.getSupportedChannels(formatName).get(idx);
        channel = !AudioSettings.MONO_CHANNEL.equalsIgnoreCase(channel) ?
                String.valueOf(2) : String.valueOf(1);
        settings.put(ARG_AUDIO_CHANNEL, channel);

        // Check if format is loosless or lossy (compressed)
        if(!AudioSettings.isLooslessAudioFormat(formatName)) {
            // ------   LOSSY FORMAT ------
            settings.put(ARG_AUDIO_IS_LOOSLESS, Boolean.toString(false));
            // Find default bitrate
            String mode = AudioSettings.CBR_MODE;
            // Defaults always use CBR, even for MP3, which also offers VBR. The preferred CBR
            // entry is 128 kbps for MP3, 12.2 kbps for AMR and 3GP and 160 kbps otherwise, and
            // each is present in its format's list.
            idx = AudioSettings.getPreferredBitrateIndx(formatName, mode);
            String bitrate = AudioSettings.getCbr(formatName).get(idx);

            // Add bitrate mode, get default and add bitrate
            settings.put(ARG_AUDIO_BITRATE_MODE, mode.toLowerCase());
            // Drops the space and the unit, so "12.2 kbps" is stored as "12.2";
            // getFFmpegAudioOptionsFromSettings later appends "k" to build the -b:a value.
            settings.put(ARG_AUDIO_BITRATE, bitrate.replace(" ", "")
                    .replace("kbps", ""));
        } else {
            // ---- LOSLESS FORMAT -----
            settings.put(ARG_AUDIO_IS_LOOSLESS, Boolean.toString(true));
            // Find bit depth for format
            idx = AudioSettings.getPreferredBitDepthIndx(formatName);
            // Only WAV and FLAC reach this branch, and both list "24 Bit", which is stored as
            // "24".
            String bitDepth = AudioSettings.getBitDepth(formatName).get(idx);

            // Add bit depth
            settings.put(ARG_AUDIO_BIT_DEPTH, bitDepth.split(" ")[0]);
        }
        return settings;
    }

    // Clears the given map, or makes a new one, and fills it with validated video settings for a
    // container. When hasAudio is true it then adds default audio settings for an audio format
    // that the container's codec accepts. Example: format "MP4", fps "25 fps", frame size
    // "1280x720" and original audio "mp3" give format mp4, codec h264, frame size 1280x720, frame
    // rate 25.0, rotation 0, quality HIGH and the MP3 audio defaults (44100, 2, cbr, 128).
    @NonNull
    public static Map<String, String> getDefaultVideoSettings(@Nullable String targetFormat,
                                                              @Nullable String textFps,
                                                              @Nullable String textFrameSize,
                                                              @Nullable String originalAudioCodec,
                                                              long fileSize, long duration,
                                                              boolean hasAudio,
                                                              boolean isAudioLocked,
                                                              @Nullable Map<String, String> settings){
        String selectedAudio = "";
        if(targetFormat == null) targetFormat = "";
        if(textFps == null) textFps = "";
        if(textFrameSize == null) textFrameSize = "";
        // Unlike getDefaultAudioSettings, a passed map is emptied first, so keys from any earlier
        // use are dropped before refilling.
        if(settings == null) settings = new HashMap<>();
        else settings.clear();

        String format = targetFormat.toLowerCase().trim();
        // Only the first word is kept, so display text like "29.97 fps" or "1280x720 (720p)" is
        // reduced to its number part.
        String fps = textFps.toLowerCase().split(" ")[0].trim();
        String frameSize = textFrameSize.toLowerCase().split(" ")[0].trim();

        // An empty or unknown container falls back to mp4.
        format = VideoSettings.isSupportedFormat(format)? format :
                VideoSettings.MP4_FORMAT;
        // Passing null asks for the container's preferred internal codec name (h.264, vp8 or
        // h.263). That name is then turned into the ffmpeg name (h264, libvpx or h263) that is
        // stored and passed on.
        String videoCodec = getValidVideoCodec(format, null);
        String codec = VideoSettings.getFfmpegCodecStr(videoCodec);
        settings.put(ARG_VIDEO_FORMAT, format.toLowerCase());
        settings.put(ARG_VIDEO_CODEC, codec.toLowerCase());
        settings.put(ARG_AUDIO_IN_VIDEO_IS_LOCKED, Boolean.toString(isAudioLocked));

        // Frame Size
        String fSizeValue = getValidFrameSize(frameSize, codec).toLowerCase().split(" ")[0].trim();
        settings.put(ARG_VIDEO_FRAME_SIZE, fSizeValue.split(" ")[0].trim());
        settings.put(ARG_ORIGINAL_VIDEO_FRAME_SIZE, fSizeValue);

        // Frame Rate
        String fpsValue = getValidVideoFrameRate(fps);
        fpsValue = fpsValue.split(" ")[0].trim();
        settings.put(ARG_VIDEO_FRAME_RATE, fpsValue);
        settings.put(ARG_ORIGINAL_VIDEO_FRAME_RATE, fpsValue);

        // Set rotation value
        settings.put(ARG_VIDEO_ROTATION, String.valueOf(0));

        settings.put(ARG_VIDEO_HAS_AUDIO, Boolean.toString(hasAudio));

        // Video quality always starts at HIGH and is stored by enum name.
        Quality videoQuality = Quality.HIGH;
        settings.put(ARG_VIDEO_QUALITY, videoQuality.toString());

        // Looked up by the ffmpeg codec name just stored: mp4 with h264 gives [aac, mp3], webm
        // with libvpx gives [ogg] and 3gp with h263 gives [amr].
        List<String> supportedFormats = VideoSettings.getSupportedAudioFormats(format, codec);
        originalAudioCodec = originalAudioCodec == null ? "" : originalAudioCodec;
        if(!TextUtils.isEmpty(originalAudioCodec)){
            for(String supportedFormat : supportedFormats) {
                // This is a substring test of the lowercased format name against the original
                // codec text as given, without lowercasing it. So "aac" matches aac, but
                // "libmp3lame" does not match mp3 and the first supported format is used instead.
                if(supportedFormat.toLowerCase().contains(originalAudioCodec)) {
                    selectedAudio = supportedFormat;
                    break;
                }
            }
        }

        // If the original audio is not supported then select the first
        // supported target audio format
        if(TextUtils.isEmpty(selectedAudio) && !supportedFormats.isEmpty())
            selectedAudio = supportedFormats.get(0);

        // Audio settings are added only when hasAudio is true, so a silent video's map has no
        // audio format, codec, rate or channel entries. getDefaultAudioSettings writes into this
        // same map.
        if(!TextUtils.isEmpty(selectedAudio) && hasAudio) {
            // Check only if the video should have the audio
            Log.i("HasAudio", "true");
            getDefaultAudioSettings(selectedAudio,  settings);
        }

        return settings;
    }

    // Returns null for null or empty text, otherwise the map from parseJson. That map is empty or
    // only partly filled when the JSON is malformed or lacks a field.
    @Nullable
    public static Map<String, String> getSettingsFromJson(@Nullable String settingsJson){
        return !TextUtils.isEmpty(settingsJson) ? parseJson(settingsJson) : null;
    }

    // Reads a fixed object shape: a boolean is_video, a video_info object when it is true, and an
    // audio_info object unless video_info has has_audio false. Fields are copied in order, so the
    // first missing or mistyped field ends parsing with a JSONException. The exception is printed
    // and swallowed, and whatever was already put is returned.
    @NonNull
    private static Map<String, String> parseJson(@NonNull String json) {
        Map<String, String> settings = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Starts true so that a document whose is_video is false always has its audio_info
            // read.
            boolean hasAudio = true;

            // is_video must be present; if it is missing, getBoolean throws at once and the
            // returned map is empty.
            if(jsonObject.getBoolean("is_video")){
                JSONObject videoInfo   = jsonObject.getJSONObject("video_info");
                settings.put(ARG_VIDEO_FORMAT,     videoInfo.getString("format"));

                settings.put(ARG_VIDEO_CODEC,      videoInfo.getString("codec"));
                hasAudio = videoInfo.getBoolean("has_audio");
                settings.put(ARG_VIDEO_HAS_AUDIO,  Boolean.toString(hasAudio));
                // An empty or unknown quality name falls back to HIGH, because Quality.valueOf
                // throws IllegalArgumentException for it.
                String qualityString = videoInfo.getString("quality");
                qualityString = qualityString == null ? "" : qualityString;
                String quality = Quality.HIGH.toString();
                try {
                    quality = Quality.valueOf(qualityString.toUpperCase().trim()).toString();
                } catch (IllegalArgumentException e) { /* Already set to HIGH by default */}
                settings.put(ARG_VIDEO_QUALITY, quality);
                settings.put(ARG_VIDEO_FRAME_RATE, videoInfo.getString("frame_rate"));
                settings.put(ARG_VIDEO_ROTATION,  videoInfo.getString("rotation"));
                // The scale field is stored as the frame size text as given, without going through
                // getValidFrameSize.
                settings.put(ARG_VIDEO_FRAME_SIZE,  videoInfo.getString("scale"));
            }

            if( hasAudio ){
                JSONObject audioInfo = jsonObject.getJSONObject("audio_info");
                boolean isLoosless = audioInfo.getBoolean("is_lossless");
                // Add store constraints settings
                settings.put(ARG_AUDIO_IS_LOOSLESS,  Boolean.toString(isLoosless));
                settings.put(ARG_AUDIO_FORMAT, audioInfo.getString("format"));
                settings.put(ARG_AUDIO_CODEC, audioInfo.getString("codec"));

                if(!isLoosless){
                    // For lossy format add bitrate constraints
                    String mode = audioInfo.getString("bitrate_mode");

                    settings.put(ARG_AUDIO_BITRATE_MODE, mode);
                    // A bitrate such as "160k" loses its "k", so it matches the bare numbers
                    // written by getDefaultAudioSettings; any mode other than cbr reads a quality
                    // field instead of a bitrate.
                    if(AudioSettings.CBR_MODE.equalsIgnoreCase(mode)){
                        String bitrate = audioInfo.getString("bitrate").replace("k", "");
                        settings.put(ARG_AUDIO_BITRATE, bitrate);
                    } else
                        settings.put(ARG_AUDIO_QUALITY, audioInfo.getString("quality"));
                } else
                    settings.put(ARG_AUDIO_BIT_DEPTH, audioInfo.getString("bit_depth"));

                // Sample rate and channels are read for lossy and lossless audio alike.
                settings.put(ARG_AUDIO_SAMPLE_RATE, audioInfo.getString("sample_rate"));
                settings.put(ARG_AUDIO_CHANNEL, audioInfo.getString("channels"));
            }
        } catch (JSONException e) { e.printStackTrace(); }

        return settings;
    }
    // Returns a frame size suited to a codec. A WxH value is first capped to 1920 on its longer
    // side; it becomes a predefined label when one contains it, otherwise "WxH", made even for
    // H.264. Without a WxH, or for H.263, the codec's preferred size is returned. originalCodec
    // may be an ffmpeg or an internal name. With h264: "3840x2160" is capped and gives "1920x1080
    // (1080p)"; "1001x501" matches nothing and gives "1000x500"; "big" gives "854X480 (480p)".
    public static String getValidFrameSize(@Nullable String dimensions, @Nullable String originalCodec){
        String value = "";
        dimensions = dimensions == null ? "" : dimensions;
        originalCodec = originalCodec == null ? "" : originalCodec;
        originalCodec = VideoSettings.getCodecFromFFmpegFormat(originalCodec);
        dimensions = dimensions.toLowerCase().trim();
        dimensions = dimensions.split(" ")[0];
        // Find dimension from value (check for valid format)
        Pattern pattern = Pattern.compile("((\\d+)x(\\d+))", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(dimensions);

        if(matcher.find())  value = matcher.group(0);

        Point point = parseWH(value);

        if( point != null ){
            // Constraint the frame size taking in consideration the max width and aspect ratio
            constraintFrameSize(point, MAX_FRAME_WIDTH);
            value = String.format(Locale.US, "%dx%d", point.x, point.y);

            // The orientation picks portrait or landscape 16:9 labels; square sizes get the
            // landscape list.
            boolean isH263Codec = VideoSettings.H263_CODEC.equalsIgnoreCase(originalCodec);
            List<String> predefinedFSizes = VideoSettings.getFrameSizes(originalCodec,
                    getOrientationFromFrameSize(value));
            if(predefinedFSizes == null)
                predefinedFSizes = new ArrayList<>();

            // The first label that contains value as a substring wins, and the whole label with
            // its suffix is returned. For H.263 the list is the fixed CIF family, so "352x288"
            // returns "352x288 (CIF)".
            for(int i = 0; i < predefinedFSizes.size(); i++) {
                String vSize = predefinedFSizes.get(i);
                if(!TextUtils.isEmpty(value) && vSize.toLowerCase().contains(value))
                    return vSize;
            }

            // H.263 accepts only its fixed sizes, so any size not found in its list is replaced by
            // "176x144 (QCIF)".
            if(TextUtils.isEmpty(value) || isH263Codec) {
                value = VideoSettings.getPreferredFrameSize(originalCodec,
                        getOrientationFromFrameSize(value));
            } else {

                // Odd sides are rounded down, so 1279x719 becomes 1278x718; mpeg4 and vp8 keep odd
                // sizes unchanged.
                if(VideoSettings.H264_CODEC.equalsIgnoreCase(originalCodec) &&
                        ((point.x % 2) != 0 || (point.y % 2) != 0)) {
                    // For h264 the values of width and height should be divisible by 2
                    // Check if they are not and offset them if they are not
                    int width = point.x % 2 == 0? point.x : (point.x/2) * 2,
                            height = point.y % 2 == 0? point.y : (point.y/2) * 2;

                    value = String.format(Locale.US, "%dx%d", width, height);
                }

            }
        } else
            value = VideoSettings.getPreferredFrameSize(originalCodec,
                    getOrientationFromFrameSize(value));

        return value;
    }

    // Estimates the source bitrate in kb/s from file size in bytes and duration in milliseconds,
    // then scales it like the float overload. A non-positive size or duration gives 0. Example:
    // 10,485,760 bytes over 60000 ms is 81920 kb over 60 s, about 1365.3 kb/s; with unchanged size
    // and rate that becomes 1502.
    public static int calculateVideoBitrate(long fileSizeByte, long duration, float originalFps,
                                            float targetFps, String originalFrameSize,
                                            String targetFrameSize) {

        if(fileSizeByte <= 0 || duration <= 0) return 0;

        // Kilobits here use 1024 bits, so one MiB of file is 8192 kb.
        float sizeInKb = (fileSizeByte * 8f) / 1024f; // Convert file size to Kb
        // Calculate the duration in seconds
        float durationInSeconds = (float) duration / 1e3f;
        float original = sizeInKb / durationInSeconds;

        return calculateVideoBitrate(original, originalFps, targetFps, originalFrameSize,
                targetFrameSize);
    }

    // Scales a source bitrate in kb/s by the frame-area ratio raised to 0.75 and by the frame-rate
    // ratio, then adds 10 percent. Unparseable sizes or non-positive rates skip the scaling and
    // return only the 10 percent increase. A non-positive bitrate gives 0. Example: 1000 kb/s from
    // 1920x1080 at 30 fps to 1280x720 at 30 fps gives area ratio 0.444, 0.444^0.75 ≈ 0.544, and
    // 544 × 1.1 ≈ 599.
    public static int calculateVideoBitrate(float originalBitrate, float originalFps,
                                            float targetFps, String originalFrameSize,
                                            String targetFrameSize) {
        if (originalBitrate <= 0) return 0;

        Point originalFSize = parseWH(originalFrameSize),
                targetFSize = parseWH(targetFrameSize);

        if (originalFSize == null || targetFSize == null ||
                targetFps <= 0 || originalFps <= 0) {

            return Math.round(originalBitrate * BITRATE_INCREASE_FACTOR);
        }

        // Check if the frame size of the result is equals to the original
        if (originalFSize.equals(targetFSize)) {
            if (targetFps == originalFps)
                return Math.round(originalBitrate * BITRATE_INCREASE_FACTOR);
        }

        float originalSize = (float) originalFSize.x * originalFSize.y;
        float newSize = (float) targetFSize.x * targetFSize.y;
        float sizeResize = newSize / originalSize;

        // Scale the bitrate by the frame area change and the frame rate ratio
        double bitrate = originalBitrate * Math.pow(sizeResize, 0.75);

        return (int) Math.round(bitrate * targetFps * BITRATE_INCREASE_FACTOR / originalFps);
    }

    // Parses "WxH" from the first word of the text, ignoring case, into a new Point. Null, text
    // without exactly one x, non-integers and any side of 0 or less give null. "1920X1080 (1080p)"
    // gives (1920, 1080); "1920x1080x3", "0x720" and "-4x3" give null.
    @Nullable
    public static Point parseWH(@Nullable String tSize) {
        tSize = tSize == null ? "" : tSize;
        tSize = tSize.toLowerCase().split(" ")[0];

        int width = -1;
        int height = -1;
        if(tSize != null) {
            String[] split = tSize.split("x");
            if(split.length == 2){
                try {
                    width = Integer.parseInt(split[0]);
                    height = Integer.parseInt(split[1]);

                    if (width <= 0 || height <= 0) {
                        width = -1;
                        height = -1;
                    }
                } catch (NumberFormatException e){
                    width = -1;
                    height = -1;
                }
            }
        }

        Point frameSize = null;
        if( height > 0 && width > 0 )
            frameSize = new Point(width, height);

        return frameSize;
    }

    // Classifies a size by comparing its sides, and treats unparseable text as landscape.
    // "720x1280" is portrait, "480x480" square and "1280x720" landscape.
    public static VideoSettings.ORIENTATION getOrientationFromFrameSize(String size ) {
        // Determine if it's square rotation current
        Point point = MediaConfigHelper.parseWH(size);
        // If the given size is a invalid one get the orientation to landscape
        if(point == null) return VideoSettings.ORIENTATION.LANDSCAPE;

        int width = point.x,
                height = point.y;

        return width < height ? VideoSettings.ORIENTATION.PORTRAIT :
                (width == height ? VideoSettings.ORIENTATION.SQUARE : VideoSettings.ORIENTATION.LANDSCAPE);
    }
    // True when the first word parses as a positive WxH. There is no upper limit, so "8000x8000"
    // counts as valid even though getValidFrameSize would cap it.
    public static boolean isValidFrameSize(@Nullable String dimensions){
        // Remove any string value
        if(dimensions == null) return false;
        dimensions = dimensions.toLowerCase();
        dimensions = dimensions.split(" ")[0].trim();

        return parseWH(dimensions) != null;
    }

    // Shrinks the point in place so its longer side is at most maxWidth, keeping the aspect ratio
    // and truncating the other side. Null, non-positive or already small points are left alone.
    // With 1920, 3840x2160 becomes 1920x1080, 1080x2400 becomes 864x1920, and 2000x2000 takes the
    // first branch and becomes 1920x1920.
    public static void constraintFrameSize(@Nullable Point dimensions, final int maxWidth){
        if(dimensions == null || dimensions.x <= 0 || dimensions.y <= 0)return;
        double aspectRatio = dimensions.x / (double) dimensions.y;

        if(aspectRatio >= 1 && dimensions.x > maxWidth) {
            // Landscape
            dimensions.x = maxWidth;
            dimensions.y = (int) ((1.f/aspectRatio) * maxWidth);
        } else if(aspectRatio <= 1 && dimensions.y > maxWidth) {
            // Portret
            dimensions.x = (int)( aspectRatio * maxWidth);
            dimensions.y = maxWidth;
        }
    }

    // Accepts a number from 1 to 30 inclusive in the first word, so "23.976 fps" is valid and "60"
    // or "fast" is not.
    public static boolean isValidFrameRate(@Nullable String fps){
        if(fps == null) return false;
        fps = fps.toLowerCase();
        fps = fps.split(" ")[0].trim();
        try {
            float fRate = Float.parseFloat(fps);
            return !(fRate < MIN_VIDEO_FRAME_RATE || fRate > MAX_VIDEO_FRAME_RATE );
        } catch (NumberFormatException ignore) { /* Just ignore the number format exception and return false*/ }

        return false;
    }

    // Returns the requested mode in upper case when the format lists it, otherwise "CBR". Formats
    // with no listed modes (WAV, FLAC or unknown) return the trimmed, lowercased input unchanged.
    // For MP3 "vbr" gives "VBR"; for AAC "vbr" gives "CBR".
    public static String getValidAudioBitrateMode(@Nullable String targetFormat, @Nullable String bitrateMode) {
        String prefValue = bitrateMode == null ? "" : bitrateMode;
        targetFormat = targetFormat == null ? "" : targetFormat;
        // Remove any string value
        targetFormat = targetFormat.toLowerCase().trim();
        prefValue = prefValue.toLowerCase().trim();

        List<String> pBitrateModes = AudioSettings.getSupportedBitrateMode(targetFormat);
        if(pBitrateModes == null || pBitrateModes.isEmpty())
            return prefValue;

        for(String mode : pBitrateModes){
            if(prefValue.equalsIgnoreCase(mode))
                return mode.toUpperCase();
        }
        // In case the prefValue can't be found in the predefined values
        // return the cbr (Constant bitrate)
        prefValue = AudioSettings.CBR_MODE;

        return prefValue.toUpperCase();
    }

    // Checks a bitrate against the format's VBR list when the mode is vbr, or its CBR list for any
    // other mode, and returns display text. CBR results end in " kb/s"; VBR results are a whole
    // list entry. When the format has no list for that mode, the first word of the input is
    // returned as is.
    public static String getValidAudioBitrate(@Nullable String targetFormat, @Nullable String value,
                                              @Nullable String bitrateMode) {
        // Extract value
        String prefValue = value == null ? "" : value;
        bitrateMode = bitrateMode == null ? "" : bitrateMode;
        targetFormat = targetFormat == null ? "" : targetFormat;
        // Remove any string value
        targetFormat = targetFormat.toLowerCase().trim();
        bitrateMode = bitrateMode.toLowerCase().trim();
        prefValue = prefValue.toLowerCase().trim();
        prefValue = prefValue.split(" ")[0];

        boolean isVbr = AudioSettings.VBR_MODE.equalsIgnoreCase(bitrateMode);
        List<String> bitrates = isVbr ? AudioSettings.getVbr(targetFormat) :
                AudioSettings.getCbr(targetFormat);
        if(bitrates == null || bitrates.isEmpty())
            return prefValue;

        // This index points into the CBR list only when bitrateMode is cbr; any other mode,
        // including an empty one, makes getPreferredBitrateIndx search the VBR list.
        int idx = AudioSettings.getPreferredBitrateIndx(targetFormat, bitrateMode);

        try{
            // Non-numeric input jumps to the catch, which returns the preferred entry.
            float bitrate = Float.parseFloat(prefValue); // Verify number format

            if(isVbr) {
                // Parse bitrates for VBR and check if the bitrate is inside predefined values
                for(String vBitrate : bitrates){
                    float vbrValue = Float.parseFloat(vBitrate.trim().split(" ")[0]);
                    if(bitrate == vbrValue) return vBitrate;
                }
                // In case the value is a valid value but it's not predefined
                // then use the preferred value and send it back
                if(idx >= 0) prefValue = bitrates.get(idx);
            } else {
                // Only AMR and 3GP have CBR input checked against the list: "7.4" gives "7.4
                // kb/s", while "9" becomes the preferred "12.2 kb/s". Other formats accept any
                // number as typed, so "200" for MP3 gives "200 kb/s".
                if(AudioSettings.AMR_FORMAT.equalsIgnoreCase(targetFormat) ||
                        AudioSettings.T3GP_FORMAT.equalsIgnoreCase(targetFormat)) {
                    // For AMR or 3GP will check if the bitrate is valide if then return it otherwise
                    // use the preferred bitrate
                    for(String vBitrate : bitrates){
                        float cbrValue = Float.parseFloat(vBitrate.trim().split(" ")[0]);
                        if(bitrate == cbrValue)
                            return String.format(Locale.US, "%s kb/s",
                                    vBitrate.trim().split(" ")[0]);
                    }

                    if(idx >= 0) {
                        prefValue = bitrates.get(idx).split(" ")[0];
                    }
                }

                // CBR mode. should return finding the right value and append kb/s
                prefValue = String.format(Locale.US, "%s kb/s", prefValue);
            }
        } catch (NumberFormatException ignored) {
            // In case of exception return the preferred value
            if(idx >= 0) {
                // For MP3 with CBR, text such as "loud" gives "128 kb/s"; with VBR it gives "5 ( <
                // 150 kbps)".
                prefValue = isVbr ? bitrates.get(idx) : (bitrates.get(idx).split(" ")[0]);

                if(!isVbr)
                    prefValue = String.format(Locale.US, "%s kb/s", prefValue);


            }
        }

        return prefValue;
    }

    // Returns a rate as "N Hz". An exact listed rate keeps the input; an unlisted or non-numeric
    // one gives the format's preferred rate. For AAC, "44100" and "44000" both give "44100 Hz";
    // for AMR, "16000" gives "8000 Hz". A format with no list returns the first word of the input.
    public static String getValidAudioSampleRate(@Nullable String targetFormat, @Nullable String sampleRate) {
        sampleRate = sampleRate == null ? "" : sampleRate;
        targetFormat = targetFormat == null ? "" : targetFormat;
        // Remove any string value
        targetFormat = targetFormat.toLowerCase().trim();
        sampleRate = sampleRate.toLowerCase().trim();
        sampleRate = sampleRate.split(" ")[0];

        List<String> pSampleRates = AudioSettings.getSampleRates(targetFormat);
        int idx = AudioSettings.getPreferredSampleRatesIndx(targetFormat);

        if(pSampleRates == null || pSampleRates.isEmpty())
            return sampleRate;

        try{
            // Decimals such as "44100.0" fail Integer.parseInt and take the preferred-rate path in
            // the catch.
            int rate = Integer.parseInt(sampleRate);
            for(String sRate : pSampleRates)
                if(rate == Integer.parseInt(sRate.toLowerCase().trim().split(" ")[0]))
                    return String.format(Locale.US, "%d Hz", rate);

            if(idx >= 0) {
                int prefSampleRate = Integer.parseInt(pSampleRates.get(idx).toLowerCase().trim()
                        .split(" ")[0]);
                return String.format(Locale.US, "%d Hz", prefSampleRate);
            }
        } catch (NumberFormatException ignored) {
            if(idx >= 0) {
                int rate;
                rate = Integer.parseInt(pSampleRates.get(idx).toLowerCase().trim()
                        .split(" ")[0]);

                return String.format(Locale.US, "%d Hz", rate);
            }
        }

        return sampleRate;
    }

    // Accepts "mono" or "stereo" when the format lists it and returns the lowercased input. The
    // counts "2" and "1" are mapped to stereo and mono when the format lists them; anything else
    // gives the preferred channel. An unknown format always gives mono.
    public static String getValidAudioChannel(@Nullable String targetFormat, @Nullable String channel) {
        channel = channel == null ? "" : channel;
        targetFormat = targetFormat == null ? "" : targetFormat;
        // Remove any string value
        targetFormat = targetFormat.toLowerCase().trim();
        channel = channel.toLowerCase().trim();

        // For every listed format this points at stereo when offered and mono otherwise, so AMR
        // with "2" gives "mono" and AAC with "5" gives "stereo".
        int idx = AudioSettings.getPreferredAudioChannelIndx(targetFormat);

        List<String> pChannelsList = AudioSettings.getSupportedChannels(targetFormat);
        if(pChannelsList == null || pChannelsList.isEmpty())
            return AudioSettings.MONO_CHANNEL;

        // A name match returns the caller's lowercased text, which equals the entry because all
        // entries are lowercase.
        for(String c : pChannelsList) {
            if(channel.equalsIgnoreCase(c))
                return channel;
        }

        if(channel.equals("2") && pChannelsList.contains(AudioSettings.STEREO_CHANNEL)) return AudioSettings.STEREO_CHANNEL;
        else if(channel.equals("1") && pChannelsList.contains(AudioSettings.MONO_CHANNEL)) return AudioSettings.MONO_CHANNEL;

        if(idx >= 0)
            return pChannelsList.get(idx);

        return AudioSettings.MONO_CHANNEL;
    }

    // Same pattern as the sample rate check, returning "N Bit". FLAC "16" gives "16 Bit", FLAC
    // "32" gives the preferred "24 Bit" and WAV "32" gives "32 Bit". Lossy and unknown formats
    // have no list and return the first word of the input.
    public static String getValidAudioBitDepth(@Nullable String targetFormat, @Nullable String bitDepth) {
        bitDepth = bitDepth == null ? "" : bitDepth;
        targetFormat = targetFormat == null ? "" : targetFormat;
        // Remove any string value
        targetFormat = targetFormat.toLowerCase().trim();
        bitDepth = bitDepth.toLowerCase().trim();
        bitDepth = bitDepth.split(" ")[0];

        List<String> pBitDepthList = AudioSettings.getBitDepth(targetFormat);
        int idx = AudioSettings.getPreferredBitDepthIndx(targetFormat);

        if(pBitDepthList == null || pBitDepthList.isEmpty())
            return bitDepth;

        try{
            int bDepth = Integer.parseInt(bitDepth);
            for(String bDepthStr : pBitDepthList)
                if(bDepth == Integer.parseInt(bDepthStr.toLowerCase().split(" ")[0]))
                    return String.format(Locale.US, "%d Bit", bDepth);

            if(idx >= 0) {
                int prefBDepth = Integer.parseInt(pBitDepthList.get(idx).toLowerCase()
                        .split(" ")[0]);
                return String.format(Locale.US, "%d Bit", prefBDepth);
            }
        } catch (NumberFormatException ignored) {
            if(idx >= 0) {
                int bDepth;
                bDepth = Integer.parseInt(pBitDepthList.get(idx).toLowerCase()
                        .split(" ")[0]);

                return String.format(Locale.US, "%d Bit", bDepth);
            }
        }

        return bitDepth;
    }
    // Returns an internal codec name valid for the container. The request, in ffmpeg or internal
    // form, is kept if the container lists it; otherwise the container's first listed codec is
    // used. For mp4, "h263" gives "h.264" and "mpeg4" stays "mpeg4"; for webm, "libvpx" gives
    // "vp8". An unknown container returns the converted request, or "" for an empty one.
    public static String getValidVideoCodec(@Nullable String targetedFormat, @Nullable String preferredValue){
        preferredValue = preferredValue == null ? "" : preferredValue;
        targetedFormat = targetedFormat == null ? "" : targetedFormat;
        // Remove any string value
        targetedFormat = targetedFormat.toLowerCase().trim();
        preferredValue = preferredValue.toLowerCase().trim();
        preferredValue = VideoSettings.getCodecFromFFmpegFormat(preferredValue);

        List<String> predefinedCodecs = VideoSettings.getVideoCodecs(targetedFormat);
        if(predefinedCodecs.isEmpty())
            return preferredValue;

        preferredValue = TextUtils.isEmpty(preferredValue) || !predefinedCodecs.contains(preferredValue) ?
                VideoSettings.getPreferredVideoCodec(targetedFormat) : preferredValue;

        return preferredValue;
    }

    // Keeps the first word when it is a number from 5 to 50000 and appends " kb/s"; anything else
    // becomes "1000 kb/s". Kept text is not reformatted, so "800.50" gives "800.50 kb/s".
    public static String getValidVideoBitrate(@Nullable String value) {
        // Extract value
        String bitrateStr = value == null ? "" : value;
        // Remove any string value
        bitrateStr = bitrateStr.toLowerCase(Locale.getDefault()).trim();
        bitrateStr = bitrateStr.split(" ")[0];

        try {
            Float bitrate = Float.parseFloat(bitrateStr);

            if (bitrate < MIN_VIDEO_BITRATE || bitrate > MAX_VIDEO_BITRATE)
                bitrateStr = String.valueOf(PREFERRED_VIDEO_BITRATE);
            bitrateStr = String.format(Locale.US, "%s kb/s", bitrateStr);
        } catch (@NonNull NumberFormatException e) {
            bitrateStr = String.format(Locale.US, "%s kb/s", String.valueOf(PREFERRED_VIDEO_BITRATE));
        }

        return bitrateStr;
    }

    // Clamps the rate to 1..30 and returns it with " fps". Whole numbers print with one decimal,
    // and fractional ones keep the input text. "24" gives "24.0 fps", "23.976" gives "23.976 fps",
    // "0.5" gives "1.0 fps", "60" gives "30.0 fps", and text that is not a number gives "30.0
    // fps".
    public static String getValidVideoFrameRate(@Nullable String value) {
        String fps = value == null ? "" : value;
        fps = fps.toLowerCase(Locale.getDefault()).trim();
        fps = fps.split(" ")[0];
        String validFps;

        try {
            Float frameRate = Float.parseFloat(fps);
            if (frameRate < MIN_VIDEO_FRAME_RATE)
                validFps = MIN_FRAME_RATE_FORMATTED + " fps";
            else if (frameRate > MAX_VIDEO_FRAME_RATE)
                validFps = MAX_FRAME_RATE_FORMATTED + " fps";
            else {
                // intValue truncates, so this equality holds only for whole rates.
                validFps = frameRate.intValue() == frameRate ?
                        String.format(Locale.US, "%.1f fps", frameRate) :
                        String.format(Locale.US, "%s fps", fps); // FPS has fractions
            }
        } catch (@NonNull NumberFormatException e) {
            validFps = MAX_FRAME_RATE_FORMATTED + " fps";
        }

        return validFps;
    }
    // Reduces an integer rotation modulo 360 and keeps its sign, so "450" gives "90", "-90" stays
    // "-90" and "-450" gives "-90". Non-integers such as "90.0" or "left" give "0".
    public static String getValidVideoRotation(@Nullable String value) {
        String rotationStr = value == null ? "" : value;
        rotationStr = rotationStr.toLowerCase().trim();
        rotationStr = rotationStr.split(" ")[0];

        try {
            int rotation = Integer.parseInt(rotationStr);
            rotationStr = Integer.toString(rotation % 360); // 360deg = 0deg
        } catch (NumberFormatException e) {
            rotationStr = Integer.toString(0); //default value;
        }

        return rotationStr;
    }

    // Uses the rotation string resource as a String.format pattern, with the rotation as its
    // argument.
    public static String formatRotation(Context context, int rotation) {
        return String.format(Locale.US,
                context.getString(R.string.avc_format_rotation), rotation);
    }

    // Builds ffmpeg video encoder flags for a codec given by its ffmpeg or internal name.
    // LinkedHashMap keeps insertion order, so -vcodec always comes first. By quality HIGH, MEDIUM
    // and LOW: h263 gets -q:v 3, 10 and 15; libvpx -crf 15, 30 and 45; h264 -crf 15, 25 and 35;
    // mpeg4 -q:v 4, 10 and 15. A null or unrecognized codec gives an empty map.
    @NonNull
    public static Map<String, String> getVideoCodecOptions(@Nullable String format, @Nullable String quality) {
        Quality cvQuality;
        try {
            quality = quality == null ? "" : quality;
            // An empty or unknown quality name makes valueOf throw, so quality falls back to HIGH.
            cvQuality = Quality.valueOf(quality.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            cvQuality = Quality.HIGH; //Default value
        }

        Map<String, String> videoOptions = new LinkedHashMap<>();
        // Decide on codec libx264, mpeg4, h263, libvpx
        String codec = VideoSettings.getCodecFromFFmpegFormat(format);
        if (MediaConfigHelper.VideoSettings.H263_CODEC.equalsIgnoreCase(codec)) {
            // h.263
            videoOptions.put("-vcodec", "h263");
            String qScaleValue = "15"; // default or LOW quality for h.263
            if(cvQuality == Quality.HIGH)
                qScaleValue = "3";
            else if (cvQuality == Quality.MEDIUM)
                qScaleValue = "10";

            videoOptions.put("-q:v", qScaleValue);
        } else if (MediaConfigHelper.VideoSettings.VP8_CODEC.equalsIgnoreCase(codec)) { //WebM
            // vp8
            videoOptions.put("-vcodec", "libvpx");
            String crf = "45"; // Constant quality (default or LOW quality for vp8)
            if(cvQuality == Quality.HIGH)
                crf = "15";
            else if (cvQuality == Quality.MEDIUM)
                crf = "30";

            videoOptions.put("-crf", crf);
            videoOptions.put("-b:v", "0"); // without bitrate
        } else if (VideoSettings.H264_CODEC.equalsIgnoreCase(codec)) {
            videoOptions.put("-vcodec", "h264");
            String crf = "35"; // LOW quality, MEDIUM = 25, HIGH = 15
            if(cvQuality == Quality.HIGH)
                crf = "15";
            else if (cvQuality == Quality.MEDIUM)
                crf = "25";

            videoOptions.put("-crf", crf); // Quality Option (-crf default 23)
            videoOptions.put("-preset", "superfast"); //Encode speed to compression ratio
            videoOptions.put("-rc-lookahead", "25");
        } else if (MediaConfigHelper.VideoSettings.MPEG4_CODEC.equalsIgnoreCase(codec)) {
            // mpeg4
            videoOptions.put("-vcodec", "mpeg4");
            String qScaleValue = "15"; // default or LOW quality for mpeg4
            if(cvQuality == Quality.HIGH)
                qScaleValue = "4";
            else if (cvQuality == Quality.MEDIUM)
                qScaleValue = "10";

            videoOptions.put("-q:v", qScaleValue);
        }

        return videoOptions;
    }

    // Chooses the encoder by container rather than codec: 3gp gives h263, webm gives libvpx, and
    // mp4 gives h264 or mpeg4 depending on CodecSupport.shouldUseH264 for the given context and
    // frame size. Quality values match the other overload. A null or other container gives an
    // empty map.
    @NonNull
    public static Map<String, String> getVideoCodecOptions(@Nullable Context context,
                                                           @Nullable String format,
                                                           @Nullable Point frameSize,
                                                           @Nullable String quality) {
        Quality cvQuality;
        try {
            quality = quality == null ? "" : quality;
            cvQuality = Quality.valueOf(quality.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            cvQuality = Quality.HIGH; //Default value
        }

        // For mp4 the codec is chosen using CodecSupport.shouldUseH264()
        Map<String, String> videoOptions = new LinkedHashMap<>();
        if(VideoSettings.T3GP_FORMAT.equalsIgnoreCase(format)){
            // h.263
            videoOptions.put("-vcodec", "h263");
            String qScaleValue = "15"; // default or LOW quality for h.263
            if(cvQuality == Quality.HIGH)
                qScaleValue = "3";
            else if (cvQuality == Quality.MEDIUM)
                qScaleValue = "10";

            videoOptions.put("-q:v", qScaleValue);
        } else if (VideoSettings.WEBM_FORMAT.equalsIgnoreCase(format)) {
            // vp8
            videoOptions.put("-vcodec", "libvpx");
            String crf = "45"; // LOW quality, MEDIUM = 30, HIGH = 15
            if(cvQuality == Quality.HIGH)
                crf = "15";
            else if (cvQuality == Quality.MEDIUM)
                crf = "30";

            videoOptions.put("-crf", crf);
            videoOptions.put("-b:v", "0"); // without bitrate
        } else if (MediaConfigHelper.VideoSettings.MP4_FORMAT.equalsIgnoreCase(format)) {
            // decide on h.264 or mpeg4
            boolean useH264 = CodecSupport.shouldUseH264(context, frameSize);

            if(useH264) {
                videoOptions.put("-vcodec", "h264");
                String crf = "35"; // LOW quality, MEDIUM = 25, HIGH = 15
                if(cvQuality == Quality.HIGH)
                    crf = "15";
                else if (cvQuality == Quality.MEDIUM)
                    crf = "25";

                videoOptions.put("-crf", crf); // Quality Option (-crf default 23)
                videoOptions.put("-preset", "superfast"); //Encode speed to compression ratio
                videoOptions.put("-rc-lookahead", "25");
            } else{
                // mpeg4
                videoOptions.put("-vcodec", "mpeg4");
                String qScaleValue = "15"; // default or LOW quality for mpeg4
                if(cvQuality == Quality.HIGH)
                    qScaleValue = "4";
                else if (cvQuality == Quality.MEDIUM)
                    qScaleValue = "10";

                videoOptions.put("-q:v", qScaleValue);
            }
        }

        return videoOptions;
    }

    // Turns an audio settings map into ordered ffmpeg audio flags: -acodec when set, then -ar and
    // -ac, then a bitrate or quality flag for lossy audio or a sample-format flag for lossless
    // audio. With the AAC defaults the result is -acodec aac, -ar 44100, -ac 2 and -b:a 160k.
    @NonNull
    public static Map<String, String> getFFmpegAudioOptionsFromSettings(@NonNull Map<String, String> settings){
        Map<String, String> options = new LinkedHashMap<>();
        String audioCodec = settings.get(MediaConfigHelper.ARG_AUDIO_CODEC);
        String audioFormat = settings.get(MediaConfigHelper.ARG_AUDIO_FORMAT);
        String bitrateMode = settings.get(MediaConfigHelper.ARG_AUDIO_BITRATE_MODE);
        String audioBitrate = settings.get(MediaConfigHelper.ARG_AUDIO_BITRATE);
        String vbrQuality = settings.get(MediaConfigHelper.ARG_AUDIO_QUALITY);
        String bitdepth = settings.get(MediaConfigHelper.ARG_AUDIO_BIT_DEPTH);
        String sampleRate = settings.get(MediaConfigHelper.ARG_AUDIO_SAMPLE_RATE);
        String channels = settings.get(MediaConfigHelper.ARG_AUDIO_CHANNEL);
        String isLooslesFormat = settings.get(MediaConfigHelper.ARG_AUDIO_IS_LOOSLESS);

        if(!TextUtils.isEmpty(audioCodec))
            options.put("-acodec", audioCodec);

        // Add sample rate and channels
        options.put("-ar", sampleRate);
        options.put("-ac", channels);

        // Boolean.valueOf is true only for "true", ignoring case, so a missing lossless flag
        // counts as lossy.
        if(!Boolean.valueOf(isLooslesFormat)){
            // Lossy format
            if(MediaConfigHelper.AudioSettings.VBR_MODE.equalsIgnoreCase(bitrateMode))
                options.put("-q:a", vbrQuality);
            else
                options.put("-b:a", audioBitrate + "k");
        } else{
            String bitsPerSample = "";
            // Loosless format
            if(MediaConfigHelper.AudioSettings.FLAC_FORMAT.equalsIgnoreCase(audioFormat)){
                // bitdepth must be present here, since a switch on a null String throws
                // NullPointerException. FLAC 16 maps to s16 and 24 to s32; other depths add no
                // flag.
                switch(bitdepth){
                    case "16":
                        bitsPerSample = "s16";
                        break;
                    case "24":
                        bitsPerSample = "s32";
                        break;
                }

                if(!TextUtils.isEmpty(bitsPerSample))
                    options.put("-sample_fmt", bitsPerSample);
            } else if(MediaConfigHelper.AudioSettings.WAV_FORMAT.equalsIgnoreCase(audioFormat)) {
                // For WAV the depth picks a PCM encoder that overwrites any -acodec put above and
                // keeps that earlier position in the map. Because the WAV codec is empty, -acodec
                // was usually skipped, so it is added last; depths other than 16, 24 and 32 add
                // nothing.
                switch (bitdepth) {
                    case "16":
                        bitsPerSample = "s16le";
                        break;
                    case "24":
                        bitsPerSample = "s24le";
                        break;
                    case "32":
                        bitsPerSample = "s32le";
                        break;
                }

                if(!TextUtils.isEmpty(bitsPerSample))
                    options.put("-acodec",  "pcm_" + bitsPerSample);
            }
        }

        return options;
    }

    // Parsed from text with valueOf on the trimmed, upper-cased name; callers fall back to HIGH
    // when parsing throws.
    public enum Quality{
        HIGH, MEDIUM, LOW
    }

    // Static video tables: containers, the internal codec names each accepts (first one
    // preferred), frame sizes per codec and audio formats per codec. It also converts between
    // internal names such as "h.264" and ffmpeg names such as "h264". Tables are keyed by
    // lowercase names, so lookups lowercase and trim first.
    public static final class VideoSettings{
        public static final String MP4_FORMAT = "mp4";
        public static final String WEBM_FORMAT = "webm";
        public static final String T3GP_FORMAT = "3gp";

        /**
         * Internal codec names used as table keys. The dotted h.264 and h.263 differ from the
         * ffmpeg names h264 and h263, and getFfmpegCodecStr and getCodecFromFFmpegFormat convert
         * between the two forms.
         */
        public static final String MPEG4_CODEC = "mpeg4";
        public static final String H264_CODEC = "h.264";
        public static final String H263_CODEC = "h.263";
        public static final String VP8_CODEC = "vp8";
        public static final String VP9_CODEC = "vp9";

        public enum ORIENTATION {
            LANDSCAPE, PORTRAIT, SQUARE
        }

        /**
         * Accepted containers; isSupportedFormat checks membership and getVideoFormats hands out
         * copies.
         */
        private static List<String> sVideoFormats = new ArrayList<>(Arrays.asList(
                MP4_FORMAT, WEBM_FORMAT, T3GP_FORMAT));

        /**
         * Filled once in the static block below and read through the getters.
         */
        private static Map<String, List<String>>
                sVideoCodecs, // List of codecs for each video format
                sFrameSize, // List of frame sizes for each codec
                sSupportedAudioFormats; // For each codec the list of supported audio formats

        static {
            //Codecs for each video format
            List<String> mp4Codecs = new ArrayList<>(
                    Arrays.asList(H264_CODEC, MPEG4_CODEC));
            List<String> webmCodecs = new ArrayList<>(
                    Collections.singletonList(VP8_CODEC));
            List<String> t3gpCodecs = new ArrayList<>(
                    Collections.singletonList(H263_CODEC));
            // Order matters: getPreferredVideoCodec takes index 0, so mp4 prefers h.264 over
            // mpeg4.
            sVideoCodecs = new HashMap<String, List<String>>(){{
                put(MP4_FORMAT, mp4Codecs);
                put(WEBM_FORMAT, webmCodecs);
                put(T3GP_FORMAT, t3gpCodecs);
            }};

            // Short-side lengths in pixels. getFrameSizes turns each into a 16:9 size, so "720"
            // becomes 1280x720 in landscape.
            List<String> stdWHValues = new ArrayList<>(Arrays.asList("1080", "720", "648",
                    "576", "504", "480", "360", "288", "270", "180", "144"));
            // H.263 keeps this fixed labelled list, which is returned without any 16:9 building.
            List<String> h263_WHValues = new ArrayList<>(Arrays.asList("128x96 (SQCIF)",
                    "176x144 (QCIF)", "352x288 (CIF)",
                    "704x576 (4CIF)", "1408x1152 (16CIF)"));
            //Related frame size for each codec
            sFrameSize = new HashMap<String, List<String>>(){{
                // mpeg4, h.264 and vp8 share one list instance; vp9 has no entry, so it gets no
                // frame sizes.
                put(MPEG4_CODEC, stdWHValues);
                put(H264_CODEC, stdWHValues);
                put(H263_CODEC, h263_WHValues);
                put(VP8_CODEC, stdWHValues);
            }};

            // mpeg4 and h.264 accept AAC and MP3 in that order. The first entry is the fallback in
            // getDefaultVideoSettings, and the last is the one dropped for 3gp.
            List<String> codecsSPAFormats = new ArrayList<>(Arrays.asList(AudioSettings.AAC_FORMAT,
                    AudioSettings.MP3_FORMAT));

            List<String> h263FormatsPA = new ArrayList<>(
                    Collections.singletonList(AudioSettings.AMR_FORMAT));

            List<String> vp8VP9FormatsPA = new ArrayList<>(
                    Collections.singletonList(AudioSettings.OGG_FORMAT));

            //For each codec store a list of supported audio formats
            sSupportedAudioFormats = new HashMap<String, List<String>>(){{
                put(MPEG4_CODEC, codecsSPAFormats);
                put(H264_CODEC, codecsSPAFormats);
                put(H263_CODEC, h263FormatsPA);
                put(VP8_CODEC, vp8VP9FormatsPA);
            }};
        }

        /**
         * Returns QCIF for H.263 and a 480-line size by orientation otherwise. The portrait and
         * landscape labels use a capital X; parseWH lowercases before splitting, so they still
         * parse.
         */
        static String getPreferredFrameSize(String ffmpegFormat, ORIENTATION orientation){
            ffmpegFormat = ffmpegFormat == null ? "" : ffmpegFormat;
            ffmpegFormat = getCodecFromFFmpegFormat(ffmpegFormat);//Convert ffmpeg format to internal codec name

            return H263_CODEC.equalsIgnoreCase(ffmpegFormat) ? "176x144 (QCIF)" :
                    (orientation == ORIENTATION.SQUARE? "480x480" :
                        (orientation == ORIENTATION.PORTRAIT ? "480X854 (480p)" : "854X480 (480p)"));
        }
        static List<String> getVideoFormats(){
            // give a copy of the the original video formats
            return new ArrayList<>(sVideoFormats);
        }

        /**
         * A null or unknown container gives an empty list; results are copies that callers may
         * change.
         */
        static List<String> getVideoCodecs(String videoFormat){
            if(videoFormat == null) return new ArrayList<>();
            videoFormat = videoFormat.toLowerCase().trim();

            List<String> result = sVideoCodecs.get(videoFormat);
            return result == null ? new ArrayList<String>() : new ArrayList<>(result);
        }

        /**
         * Builds labels "WxH (Np)" from the short-side table. The long side is the short side
         * times 16/9, truncated to int; it becomes the height for portrait and the width
         * otherwise, square included. For H.264 odd sides are rounded down, so "480" gives 853 and
         * then "852x480 (480p)", while mpeg4 and vp8 keep "853x480 (480p)". A null or unknown
         * codec gives an empty list.
         */
        static List<String> getFrameSizes(String videoCodec, ORIENTATION orientation){
            if(videoCodec == null) return new ArrayList<>();
            String codec = getCodecFromFFmpegFormat(videoCodec);
            List<String> frameSizes = sFrameSize.get(codec.toLowerCase());
            if(frameSizes == null || frameSizes.isEmpty()) return new ArrayList<>();

            // Returns the stored H.263 list itself, not a copy.
            if(H263_CODEC.equalsIgnoreCase(codec)) return frameSizes; //For h263 there is no need for more the predefined sizes

            // For the other codecs build the 16:9 resolutions
            List<String> result = new ArrayList<>();

            for (String frame : frameSizes) {
                // Initialize the width and height
                Point rFrameSize = new Point();
                int shortSide = Integer.parseInt(frame), longSide;
                // 1.7777778f is 16/9 as a float; 720 gives 1280 and 270 gives 480 after
                // truncation.
                longSide = (int) (shortSide * 1.7777778f); // 16/9
                if (orientation == ORIENTATION.PORTRAIT) {
                    rFrameSize.x = shortSide;
                    rFrameSize.y = longSide;
                } else {
                    rFrameSize.x = longSide;
                    rFrameSize.y = shortSide;
                }

                if (H264_CODEC.equalsIgnoreCase(codec)) {
                    // For h264 width and height must be even
                    if(rFrameSize.y % 2 != 0 )rFrameSize.y = rFrameSize.y/2*2 ;
                    if(rFrameSize.x % 2 != 0) rFrameSize.x = rFrameSize.x/2*2 ;
                }

                result.add(String.format(Locale.US, "%dx%d (%sp)", rFrameSize.x, rFrameSize.y, frame));
            }

            return result;
        }
        /**
         * Returns a copy of the audio formats the codec accepts; videoCodec may be an ffmpeg or
         * internal name. For a 3gp container with mpeg4 or h.264 the last entry is dropped, so
         * [aac, mp3] becomes [aac]. A null or unknown codec gives an empty list.
         */
        static List<String> getSupportedAudioFormats(String videoFormat, String videoCodec){
            if(videoCodec == null) return new ArrayList<>();
            videoFormat = videoFormat == null ? "" : videoFormat;
            videoCodec = getCodecFromFFmpegFormat(videoCodec);

            List<String> result;
            List<String> originalAudFormats = sSupportedAudioFormats.get(videoCodec.toLowerCase());
            result = originalAudFormats == null ? new ArrayList<String>() :
                    new ArrayList<>(originalAudFormats);

            videoFormat = videoFormat.toLowerCase().trim();

            // For 3gp with mpeg4 or h.264 codecs drop the last audio format of the list
            if(T3GP_FORMAT.equalsIgnoreCase(videoFormat) &&
                    (MPEG4_CODEC.equalsIgnoreCase(videoCodec) ||
                    H264_CODEC.equalsIgnoreCase(videoCodec))) {
                // subList is a view over the fresh copy made above, so the stored table keeps both
                // entries.
                result = result.subList(0, result.size()-1);
            }

            return result;
        }

        /**
         * Case and surrounding spaces are ignored, so " MP4 " is supported.
         */
        static boolean isSupportedFormat(String format) {
            if(format == null) return false; //To Avoid Null pointer exception if not done
            format = format.toLowerCase().trim();

            return sVideoFormats.contains(format);
        }

        /**
         * Accepts the codec in ffmpeg or internal form: ("mp4", "h264") is true and ("webm",
         * "h264") is false.
         */
        static boolean isValidVideoCodec(String videoFormat, String codec){
            if(TextUtils.isEmpty(videoFormat) || TextUtils.isEmpty(codec)) return false;
            videoFormat = videoFormat.toLowerCase().trim();
            codec = getCodecFromFFmpegFormat(codec);

            List<String> vCodecs = getVideoCodecs(videoFormat);

            return vCodecs != null && vCodecs.contains(codec);
        }

        /**
         * Gives the first listed codec: h.264 for mp4, vp8 for webm, h.263 for 3gp and "" for
         * anything else.
         */
        static String getPreferredVideoCodec(String videoFormat) {
            if(TextUtils.isEmpty(videoFormat)) return ""; //To Avoid a null pointer exception if not done

            videoFormat = videoFormat.toLowerCase().trim();
            List<String> availableCodecs = getVideoCodecs(videoFormat);
            // If there not available codecs related to that format return en empty string
            if(availableCodecs.isEmpty()) return "";

            return availableCodecs.get(0);
        }

        /**
         * Maps internal codec names to ffmpeg encoder names after lowercasing and trimming. vp8
         * and vp9 both give libvpx, and any other text is returned lowercased and trimmed. The
         * case labels are compile-time constants, as a String switch requires.
         */
        static String getFfmpegCodecStr(String codec) {
            if(codec == null) return null;
            codec = codec.toLowerCase().trim();

            switch (codec){
                case VideoSettings.MPEG4_CODEC:
                    codec = "mpeg4";
                    break;
                case VideoSettings.H264_CODEC:
                    codec = "h264";
                    break;
                case VideoSettings.H263_CODEC:
                    codec = "h263";
                    break;
                case VideoSettings.VP8_CODEC:
                case VideoSettings.VP9_CODEC:
                    codec = "libvpx";
                    break;
            }

            return codec;
        }

        /**
         * Reverse mapping that also accepts internal names, so applying it twice gives the same
         * result as once; libvpx and libvpx-vp9 both become vp8. Unknown text is returned
         * lowercased and trimmed, "" stays "", and null stays null.
         */
        static String getCodecFromFFmpegFormat(String codec) {
            if(codec == null) return null;
            codec = codec.toLowerCase().trim();

            switch (codec){
                case "mpeg4":
                    codec = VideoSettings.MPEG4_CODEC;
                    break;
                case "h264":
                case VideoSettings.H264_CODEC:
                    codec = VideoSettings.H264_CODEC;
                    break;
                case "h263":
                case VideoSettings.H263_CODEC :
                    codec = VideoSettings.H263_CODEC;
                    break;
                case "libvpx":
                case "libvpx-vp9":
                    codec = VideoSettings.VP8_CODEC;
                    break;
            }

            return codec;
        }
    }

    // Static audio tables keyed by lowercase format name: encoder, sample rates, bitrate modes,
    // CBR and VBR bitrates, bit depths and channels. Each has a preferred entry found by a
    // getPreferred*Indx method, which gives -1 when the format lacks it. Entries are display
    // strings with units, and callers keep only the first word. List getters return copies.
    public static final class AudioSettings{
        public static final String AAC_FORMAT = "aac";
        private static final String AAC_CODEC = "aac";
        public static final String M4A_FORMAT = "m4a";

        public static final String MP3_FORMAT = "mp3";
        private static final String MP3_CODEC = "libmp3lame";

                                        // AMR Family
        public static final String AMR_FORMAT = "amr";   //AMRNB Audio
        private static final String AMR_CODEC = "amr_nb"; // AMRNB Codec
        /**
         * 3gp is both a video container and an audio format; as audio it shares the AMR encoder,
         * sample rate, bitrates and channels.
         */
        public static final String T3GP_FORMAT = "3gp"; // 3GPP Audio Format

        public static final String OGG_FORMAT = "ogg"; // Ogg Audio
        private static final String OGG_CODEC = "libvorbis"; // Ogg Vorbis Codec

                                        // Loosless Audio Formats
        public static final String FLAC_FORMAT = "flac"; // Flac Audio
        private static final String FLAC_CODEC = "flac"; // Flac Codec

        public static final String WAV_FORMAT = "wav"; // Wav Audio
        /**
         * An empty codec makes getFFmpegAudioOptionsFromSettings omit -acodec until a bit depth
         * picks a PCM encoder.
         */
        private static final String WAV_CODEC = ""; // Leave default

        /**
         * The eight formats isValidAudioFormat accepts.
         */
        private static List<String> sAudioFormats = new ArrayList<>(Arrays.asList(AAC_FORMAT, M4A_FORMAT,
                MP3_FORMAT, AMR_FORMAT, T3GP_FORMAT, OGG_FORMAT,
                FLAC_FORMAT, WAV_FORMAT));

        /**
         * Format to ffmpeg encoder; m4a shares AAC and 3gp shares AMR.
         */
        private static HashMap<String, String> sAudioCodec = new HashMap<String, String>() {{
            put(AAC_FORMAT, AAC_CODEC);
            put(M4A_FORMAT, AAC_CODEC);
            put(MP3_FORMAT, MP3_CODEC);
            put(AMR_FORMAT, AMR_CODEC);
            put(T3GP_FORMAT, AMR_CODEC);
            put(OGG_FORMAT, OGG_CODEC);
            put(FLAC_FORMAT, FLAC_CODEC);
            put(WAV_FORMAT, WAV_CODEC);
        }};

        private static HashMap<String, List<String>> sSampleRates;
        static {
            List<String> aacSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz",
                    "16000 Hz", "22050 Hz", "24000 Hz",
                    "32000 Hz", "44100 Hz", "48000 Hz", "96000 Hz"));

            // AMR and 3GP accept only 8000 Hz.
            List<String> amrSampleRates = new ArrayList<>(Collections.singletonList("8000 Hz"));

            List<String> mp3SampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz" , "12000 Hz",
                    "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz",
                    "44100 Hz", "48000 Hz"));

            List<String> oggSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz", "16000 Hz",
                    "22050 Hz", "24000 Hz", "32000 Hz",
                    "44100 Hz", "48000 Hz"));

            List<String> wavSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz", "16000 Hz",
                    "22050 Hz", "24000 Hz", "32000 Hz",
                    "44100 Hz", "48000 Hz", "96000 Hz"));

            List<String> flacSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz" , "12000 Hz",
                    "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz",
                    "44100 Hz", "48000 Hz"));

            // Sample rate related to format
            sSampleRates = new HashMap<String, List<String>>() {{
                put(AAC_FORMAT, aacSampleRates);
                put(M4A_FORMAT, aacSampleRates);
                put(MP3_FORMAT, mp3SampleRates);
                put(T3GP_FORMAT, amrSampleRates);
                put(AMR_FORMAT, amrSampleRates);
                put(OGG_FORMAT, oggSampleRates);
                put(WAV_FORMAT, wavSampleRates);
                put(FLAC_FORMAT, flacSampleRates);
            }};
        }

        static List<String> getAudioFormats(){ return new ArrayList<>(sAudioFormats); }

        /**
         * Returns null for an unknown format and "" for null.
         */
        static String getAudioCodec(String audioFormat) {
            if(audioFormat == null) return "";
            audioFormat = audioFormat.toLowerCase().trim();
            return sAudioCodec.get(audioFormat);
        }

        public static final String VBR_MODE = "vbr";
        public static final String CBR_MODE = "cbr";

        /**
         * Only MP3 lists VBR. WAV and FLAC have no entry, which getValidAudioBitrateMode treats as
         * no constraint.
         */
        private static HashMap<String, List<String>> sBitrateModes;
        static {
            List<String> mp3BitrateModes = new ArrayList<>(Arrays.asList(CBR_MODE, VBR_MODE));
            List<String> aacBitRateModes = new ArrayList<>(Arrays.asList(CBR_MODE));
            List<String> amrBitRateModes = new ArrayList<>(Collections.singletonList(CBR_MODE));
            List<String> oggBitRateModes = new ArrayList<>(Collections.singletonList(CBR_MODE)); //Actually this is vorbis

            sBitrateModes = new HashMap<String, List<String>>() {{
                put(AAC_FORMAT, aacBitRateModes);
                put(M4A_FORMAT, aacBitRateModes);
                put(MP3_FORMAT, mp3BitrateModes);
                put(AMR_FORMAT, amrBitRateModes);
                put(T3GP_FORMAT, amrBitRateModes);
                put(OGG_FORMAT, oggBitRateModes);
            }};
        }

        /**
         * Copy of a format's modes; empty for null, WAV, FLAC or unknown formats.
         */
        static List<String> getSupportedBitrateMode(@Nullable String audioFormat) {
            if(audioFormat == null) return new ArrayList<>();
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> modes = sBitrateModes.get(audioFormat);

            return modes == null ? new ArrayList<String>() : new ArrayList<>(modes);
        }

        /**
         * Lists are in ascending order, but lookups match exact text, not position.
         */
        private static HashMap<String, List<String>> sCbrModeBitrates;
        static {
            // CBR (Constant BitRate) mode bitrate values for lossy audio formats,
            // ordered from lowest to largest
            List<String> mp3CbrBitrates = new ArrayList<>(Arrays.asList(
                    "16 kbps", "24 kbps", "32 kbps", "40 kbps", "48 kbps", "64 kbps",
                    "80 kbps", "96 kbps", "112 kbps", "128 kbps", "160 kbps",
                    "192 kbps", "224 kbps", "256 kbps", "320 kbps"));
            List<String> aacCbrBitrates = new ArrayList<>(Arrays.asList(
                    "24 kbps", "32 kbps", "48 kbps", "56 kbps", "64 kbps",
                    "112 kbps", "128 kbps", "160 kbps", "192 kbps", "224 kbps",
                    "256 kbps", "320 kbps"));
            List<String> amrCbrBitrates = new ArrayList<>(Arrays.asList("4.75 kbps", "5.15 kbps",
                    "5.9 kbps", "6.7 kbps", "7.4 kbps", "7.95 kbps", "10.2 kbps", "12.2 kbps"));

            List<String> oggCbrBitrates = new ArrayList<>(Arrays.asList("24 kbps", "32 kbps", "48 kbps",
                    "56 kbps", "64 kbps", "96 kbps",
                    "112 kbps", "128 kbps", "144 kbps", "160 kbps",
                    "192 kbps", "224 kbps", "256 kbps", "288 kbps",
                    "320 kbps"));
            sCbrModeBitrates = new HashMap<String, List<String>>() {{
                put(MP3_FORMAT, mp3CbrBitrates);
                put(AAC_FORMAT, aacCbrBitrates);
                put(M4A_FORMAT, aacCbrBitrates); // m4a same as aac
                put(AMR_FORMAT, amrCbrBitrates);
                put(T3GP_FORMAT, amrCbrBitrates); // 3gp same as amr
                put(OGG_FORMAT, oggCbrBitrates);
            }};
        }

        /**
         * Copy of the CBR list; empty for null, WAV, FLAC or unknown formats.
         */
        static List<String> getCbr(String audioFormat) {
            if(audioFormat == null) return new ArrayList<>();
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> cbr = sCbrModeBitrates.get(audioFormat);

            return cbr == null ? new ArrayList<String>() : new ArrayList<>(cbr);
        }

        /**
         * Only MP3 has VBR entries. Each begins with a quality level from 0 to 9, which
         * getValidAudioBitrate matches on, followed by an approximate rate in brackets.
         */
        private static HashMap<String, List<String>> sVbrModeBitrates;
        static {
            List<String> mp3VbrBitrates = new ArrayList<>(Arrays.asList(
                    "0 ( < 260 kbps)", "1 ( < 250 kbps)", "2 ( < 210 kbps)", "3 ( < 195 kbps)",
                    "4 ( < 185 kbps)", "5 ( < 150 kbps)", "6 ( < 130 kbps)", "7 ( < 120 kbps)",
                    "8 ( < 105 kbps)", "9 ( < 85 kbps)"));

            sVbrModeBitrates = new HashMap<String, List<String>>() {{
                put(MP3_FORMAT, mp3VbrBitrates);
            }};
        }

        /**
         * Copy of the VBR list, which exists only for MP3.
         */
        static List<String> getVbr(String audioFormat) {
            if(audioFormat == null) return new ArrayList<>();
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> vbr = sVbrModeBitrates.get(audioFormat);

            return vbr == null ? new ArrayList<String>() : new ArrayList<>(vbr);
        }

        /**
         * Finds the index of a fixed preferred entry. For CBR: 128 kbps for MP3 (index 9), 12.2
         * kbps for AMR and 3GP (index 7), and 160 kbps otherwise (index 7 for AAC and M4A, 9 for
         * OGG). Any other mode searches the VBR list for "5 ( < 150 kbps)", index 5 for MP3. A
         * null argument, or a format without that list or entry, gives -1.
         */
        static int getPreferredBitrateIndx(String targetFormat, String bitrateMode) {
            if(targetFormat == null || bitrateMode == null) return -1;
            targetFormat = targetFormat.toLowerCase().trim();
            bitrateMode = bitrateMode.toLowerCase().trim();
            String bitrate;

            if(CBR_MODE.equalsIgnoreCase(bitrateMode)){
                // For CBR
                List<String> pBitrates = getCbr(targetFormat);
                bitrate = MP3_FORMAT.equalsIgnoreCase(targetFormat) ?
                        "128 kbps" :
                        (AMR_FORMAT.equalsIgnoreCase(targetFormat)
                                || T3GP_FORMAT.equalsIgnoreCase(targetFormat)? "12.2 kbps" :
                                "160 kbps");

                // Return the index of cbr value
                return pBitrates.indexOf(bitrate);
            } else {
                // For VBR
                List<String> pBitrates = getVbr(targetFormat);
                bitrate = "5 ( < 150 kbps)";

                return pBitrates.indexOf(bitrate);
            }
        }

        /**
         * Also marks which formats are lossless, since isLooslessAudioFormat tests for an entry
         * here.
         */
        private static HashMap<String, List<String>> sBitDepth;
        static {
            List<String> flacBitDepth = new ArrayList<>(Arrays.asList("16 Bit", "24 Bit"));
            List<String> wavBitDepth = new ArrayList<>(Arrays.asList("16 Bit", "24 Bit", "32 Bit"));

            sBitDepth = new HashMap<String, List<String>>() {{
                put(WAV_FORMAT, wavBitDepth);
                put(FLAC_FORMAT, flacBitDepth);
            }};
        }

        /**
         * Copy of the bit depth list; empty for null and lossy or unknown formats.
         */
        static List<String> getBitDepth(String audioFormat) {
            if(audioFormat == null) return new ArrayList<>();
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> bitDepthList = sBitDepth.get(audioFormat);

            return bitDepthList == null ? new ArrayList<String>() : new ArrayList<>(bitDepthList);
        }

        /**
         * Always prefers "24 Bit": index 1 for WAV and FLAC, -1 for others.
         */
        static int getPreferredBitDepthIndx(String audioFormat) {
            if(audioFormat == null) audioFormat = "";
            audioFormat = audioFormat.toLowerCase().trim();
            String bitDepth = "24 Bit";
            // Return the index of bit depth value
            List<String> pBitDepth = getBitDepth(audioFormat);

            return pBitDepth.indexOf(bitDepth);
        }

        /**
         * Copy of the sample rate list; empty for null or unknown formats.
         */
        static List<String> getSampleRates(String audioFormat) {
            if(audioFormat == null) return new ArrayList<>();
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> pSampleRates = sSampleRates.get(audioFormat);

            return pSampleRates == null ? new ArrayList<String>() : new ArrayList<>(pSampleRates);
        }

        /**
         * Prefers 8000 Hz for AMR and 3GP, 48000 Hz for FLAC and 44100 Hz otherwise. That gives
         * index 0, 8, and 6 (7 for MP3), or -1 when the format has no such rate.
         */
        static int getPreferredSampleRatesIndx(String audioFormat) {
            if(audioFormat == null) audioFormat = "";
            List<String> pSampleRates = getSampleRates(audioFormat);
            String sampleRate;

            if(AMR_FORMAT.equalsIgnoreCase(audioFormat) || T3GP_FORMAT.equalsIgnoreCase(audioFormat)) {
                // AMR only supports 8000 Hz
                sampleRate = "8000 Hz";
            } else if(FLAC_FORMAT.equalsIgnoreCase(audioFormat)) {
                sampleRate = "48000 Hz";
            } else {
                // Generate a valid index for Hz default is 44100 Hz
                sampleRate = "44100 Hz";
            }

            return pSampleRates.indexOf(sampleRate);
        }

        public static final String MONO_CHANNEL = "mono";
        public static final String STEREO_CHANNEL = "stereo";
        /**
         * Only AMR and 3GP are mono-only; every other format offers both.
         */
        private static HashMap<String, List<String>> sChannels;
        static {
            List<String> aacChannels = new ArrayList<>(Arrays.asList(MONO_CHANNEL, STEREO_CHANNEL));
            List<String> amrChannels = new ArrayList<>(Collections.singletonList(MONO_CHANNEL));
            List<String> mp3Channels = new ArrayList<>(Arrays.asList(MONO_CHANNEL, STEREO_CHANNEL));
            List<String> wavChannels = new ArrayList<>(Arrays.asList(MONO_CHANNEL, STEREO_CHANNEL));
            List<String> flacChannels = new ArrayList<>(Arrays.asList(MONO_CHANNEL, STEREO_CHANNEL));
            List<String> oggChannels = new ArrayList<>(Arrays.asList(MONO_CHANNEL, STEREO_CHANNEL));

            sChannels = new HashMap<String, List<String>>() {{
                put(AAC_FORMAT, aacChannels);
                put(M4A_FORMAT, aacChannels);
                put(MP3_FORMAT, mp3Channels);
                put(T3GP_FORMAT, amrChannels);
                put(AMR_FORMAT, amrChannels);
                put(WAV_FORMAT, wavChannels);
                put(FLAC_FORMAT, flacChannels);
                put(OGG_FORMAT, oggChannels);
            }};
        }

        /**
         * Copy of the channel list; empty for null or unknown formats.
         */
        static List<String> getSupportedChannels(String audioFormat) {
            if(audioFormat == null) return new ArrayList<>();
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> channels = sChannels.get(audioFormat);

            return channels == null ? new ArrayList<String>() : new ArrayList<>(channels);
        }

        /**
         * Lossless means having a bit depth list, so WAV and FLAC are true and every other format,
         * unknown ones included, is false.
         */
        static boolean isLooslessAudioFormat(String audioFormat) {
            audioFormat = audioFormat == null ? "" : audioFormat;
            audioFormat = audioFormat.toLowerCase().trim();

            return sBitDepth.get(audioFormat) != null;
        }

        /**
         * Stereo comes first: index 1 for formats offering both, 0 for AMR and 3GP, -1 for unknown
         * formats.
         */
        static int getPreferredAudioChannelIndx(String audioFormat) {
            audioFormat = audioFormat == null ? "" : audioFormat;
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> channels = getSupportedChannels(audioFormat);

            // Give preference to stereo audio
            int idx = channels.indexOf(STEREO_CHANNEL);
            if(idx != -1) return idx; // stereo is available

            return channels.indexOf(MONO_CHANNEL);
        }

        /**
         * Unlike getAudioCodec, an unknown format returns its own lowercased name instead of null,
         * so "opus" gives "opus"; WAV gives "".
         */
        public static String getFfmpegCodecStr(String audioFormat) {
            audioFormat = audioFormat == null ? "" : audioFormat;
            audioFormat = audioFormat.toLowerCase().trim();

            return sAudioCodec.get(audioFormat) != null ? sAudioCodec.get(audioFormat) : audioFormat;
        }

        /**
         * True only for the eight listed formats, ignoring case and surrounding spaces; empty or
         * null text is false.
         */
        public static boolean isValidAudioFormat(String audioFormat) {
            audioFormat = audioFormat == null ? "" : audioFormat;
            audioFormat = audioFormat.toLowerCase().trim();
            return !TextUtils.isEmpty(audioFormat) && getAudioFormats().contains(audioFormat.toLowerCase().trim());
        }
    }
}
