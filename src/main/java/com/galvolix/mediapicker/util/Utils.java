/*
 * Stateless formatting helpers for list rows. The number formats use Locale.US, so digits and the
 * decimal point do not change with the device language.
 */
package com.galvolix.mediapicker.util;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Text helpers for the media rows: file names, sizes and durations.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The last path segment without its extension; "" for an empty path.
     */
    public static String getNameWithoutExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The dot > 0 test keeps a leading dot: ".nomedia" stays ".nomedia", while "a/b/clip.mp4"
        // gives "clip".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Bytes in the largest unit that keeps the number at 1 or more, e.g. "512 B", "1.5 MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Example: 1536000 bytes divides to 1500 and then about 1.46, stopping at MB, so it prints
        // "1.5 MB". Values beyond TB stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String getFormattedDuration(long millis) {
        // Negative input counts as zero and partial seconds are dropped. Example: 3725000 ms gives
        // "1:02:05", and 65000 gives "1:05".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
