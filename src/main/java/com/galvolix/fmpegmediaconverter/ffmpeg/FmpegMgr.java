/*
 * Locates an FFmpeg executable shipped as libffmpeg.so in the app's native library locations,
 * records its path in the package's private SharedPreferences, and runs FFmpeg command lines as
 * child processes. The singleton resolves and stores the path when it is constructed;
 * runFmpegCommand later reads that stored path, puts it in front of the arguments and hands the
 * list to execProcess. execProcess reads the process's stderr on a separate thread and passes each
 * line to a ShellCallback. getInfo uses this path with InfoParser to fill a ClipItem from FFmpeg's
 * stream description lines. A second path extracts an ABI-specific binary from the "lcodecs.so"
 * asset and checks its SHA-1 against per-architecture constants, stopping at any step once the
 * current thread is interrupted.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.galvolix.fmpegmediaconverter.ffmpeg.archextractor.NativeLoader;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.galvolix.fmpegmediaconverter.util.Utils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FmpegMgr {
    private static final String         ARM64                           = "arm64";
    /**
     * Expected SHA-1 values are 40 lowercase hex characters, the same form getSha1Checksum
     * produces, and they are compared ignoring case.
     */
    private static final String         ARM64_CHECKSUM                  = "0134052db7c09998d98446e0f0ff5a4ae337d971";
    private static final String         ARMV7                           = "armeabi-v7a";
    private static final String         ARMV7_NEON                      = "armeabi-v7a-neon";
    private static final String         ARMv7_CHECKSUM                  = "3586927042b7156a303d4858a60ec12927b2c77f";
    private static final String         x86_CHECKSUM                    = "4dfbc5a7efc3da1f7ef14aeca95e63480185cee1";
    private static final String         NATIVE_ARCHIVE_CHECKSUM         = "f6e5710def4408724547f670775c78c37f19a998";
    private static final String         BIN_DIR_NAME                    = "bin";
    private static final String         MAIN_DIR_NAME                   = "FmpegMgr";
    private static final String         FFMPEG_NATIVE_FILE_NAME         = "libffmpeg.so";
    private static final int            INSTALL_NATIVE_MAX_RETRY        = 5;
    private static final String         TAG                             = "FmpegMgr";
    private static final String         PREF_KEY_FFMPEG_PATH            = "NATIVE_PATH";

    private static FmpegMgr             sInstance;
    /**
     * Order matters in getCpuArch's prefix loop: ARMV7 is tried first. Only these two values are
     * accepted by extractNative; any other ABI is replaced with ARMV7 there.
     */
    private static final List<String>   ABI                             = Arrays.asList(ARMV7, ARM64);

    /**
     * Absolute path of the binary, set once by the constructor through installBinaries; null when
     * no candidate file was found.
     */
    private String                      mFfmpegBin;
    private SharedPreferences           mPref;
    private Context                     context;

    /**
     * The application context is kept so that a passed Activity is not retained by the singleton.
     * Path resolution runs here, so building the instance touches the file system and preferences.
     */
    private FmpegMgr(final Context context) {
        this.context                    = context.getApplicationContext();
        // The preferences file is named after the package. isInstalled opens the same file
        // independently to read the stored path without an instance.
        this.mPref                      = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
        installBinaries(this.context);
    }

    private static boolean hasLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Creates a new instance when none exists, when the stored path is empty, or when the file at
     * that path is missing. Each rebuild runs the whole path search again and overwrites the
     * stored preference.
     */
    public static FmpegMgr getInstance(final Context context) {
        if (sInstance == null || TextUtils.isEmpty(sInstance.getBinaryPath()) || !new File(sInstance.getBinaryPath()).exists()) {
            sInstance                   = new FmpegMgr(context);
        }
        return sInstance;
    }

    /**
     * Hashes the file at the stored path and compares the result with the expected checksum for
     * this device's architecture. An empty or missing path gives a null hash, and
     * equalsIgnoreCase(null) returns false, so the result is false.
     */
    public static boolean isInstalled(Context context) {
        final SharedPreferences mPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        final String mPath = mPref.getString(PREF_KEY_FFMPEG_PATH, "");
        final String mChksum = getSha1Checksum(mPath);
        return getTargetNativeChksum(getCpuArch()).equalsIgnoreCase(mChksum);
    }

    /**
     * Only "arm64" (after trimming and lowercasing) selects the ARM64 value. Null, empty and every
     * other string, including "arm64-v8a", get the ARMv7 value.
     */
    private static String getTargetNativeChksum(String cpuArch) {
        cpuArch = cpuArch == null ? "" : cpuArch;
        switch (cpuArch.toLowerCase().trim()) {
            case ARM64:
                return ARM64_CHECKSUM;
            default:
                return ARMv7_CHECKSUM;
        }
    }

    /**
     * Maps Build.CPU_ABI to "arm64" or "armeabi-v7a" by prefix. For example, "arm64-v8a" starts
     * with "arm64" and is returned as "arm64" straight from the loop, because the Lollipop check
     * applies only to the exact string "arm64". "armeabi-v7a-neon" maps to ARMV7, and an ABI such
     * as "x86" ends at the final ARMV7 default.
     */
    private static String getCpuArch() {
        // NativeLoader's JNI library (extrnative) ships in no build, so the ABI comes from Build.
        final String cpuAbi = Build.CPU_ABI;
        final String mCPUArch = cpuAbi == null ? "" : cpuAbi;
        for (String mABI : ABI) {
            if (mCPUArch.trim().startsWith(mABI)) {
                if (ARM64.equals(mCPUArch)) {
                    return hasLollipop() ? mABI : ARMV7;
                }
                return mABI;
            }
        }

        // fall back to Build.CPU_ABI
        if (Build.CPU_ABI != null) {
            // Reached only when the ABI above matches neither prefix.
            if (Build.CPU_ABI.toLowerCase().equals("arm64-v8a")) return !hasLollipop() ? ARMV7 : ARM64;
            else if (Build.CPU_ABI.toLowerCase().contains(ARMV7)) return ARMV7;
        }

        // armeabi-v7a fall-back
        return ARMV7;
    }

    /**
     * Streams the file in 1024-byte chunks into a SHA-1 digest. Returns null for an empty path, a
     * missing file or any exception during reading.
     */
    private static String getSha1Checksum(String filepath) {
        if (!TextUtils.isEmpty(filepath) && new File(filepath).exists()) {
            try {
                final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                final InputStream isf = new BufferedInputStream(new FileInputStream(filepath));
                int read;
                byte[] data = new byte[1024];
                while ((read = isf.read(data)) != -1) {
                    sha1.update(data, 0, read);
                }
                isf.close();
                final byte[] hashBytes = sha1.digest();
                Formatter formatter = new Formatter();

                // Each of the 20 digest bytes becomes two hex digits, giving 40 characters.
                // Negative bytes print as their unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a".
                for (byte b : hashBytes) {
                    formatter.format("%02x", b);
                }
                return formatter.toString();
            } catch (Exception ex) {
                //Ignore here
            }
        }
        return null;
    }

    /**
     * Tries candidate locations in a fixed order and returns the first that exists:
     * nativeLibraryDir, then the arm64 and arm folders under the hidden root directory, then
     * dataDir/lib, then the lib folder beside the files directory. The last step, on API 23 and
     * above, builds a path inside the APK. Returns null when nothing matches.
     */
    public static File getFFmpegSOFile(Context context) {
        context                         = context.getApplicationContext();
        final ApplicationInfo appInfo   = context.getApplicationInfo();
        String nativeLibraryDir         = appInfo.nativeLibraryDir;
        final String dataDir            = appInfo.dataDir;
        final String apkPath            = appInfo.sourceDir;

        //Use the private native library dir as a base path
        if (!TextUtils.isEmpty(nativeLibraryDir)) {
            final File nativeFile       = new File(nativeLibraryDir, FFMPEG_NATIVE_FILE_NAME);
            if (nativeFile.exists()) {
                return nativeFile;
            }
        }

        //Fallback to the hidden nativeLibraryRootDir field
        try {
            // The field is read by reflection. When it is absent or inaccessible, the exception is
            // caught and the search moves on to the data-directory candidates.
            final String nativeLibraryRootDir   = (String) ApplicationInfo.class.getField("nativeLibraryRootDir").get(appInfo);
            final File libARM64RootDir          = new File(nativeLibraryRootDir, ARM64);
            final File libARMvRootDir           = new File(nativeLibraryRootDir, "arm");
            final File nativeARM64File          = new File(libARM64RootDir, FFMPEG_NATIVE_FILE_NAME);
            if (nativeARM64File.exists())       return nativeARM64File;

            final File nativeARMvFile           = new File(libARMvRootDir, FFMPEG_NATIVE_FILE_NAME);
            if (nativeARMvFile.exists())        return nativeARMvFile;
        } catch (IllegalAccessException | NoSuchFieldException e) {
            //Something failed, just ignore and run fallback code below
        } catch (NullPointerException e) {
            //Could not find nativeLibraryRootDir, just continue and try the fallback code below
        }

        //fallback to the lib directory under the data dir
        if (!TextUtils.isEmpty(dataDir)) {
            final File file         = new File(dataDir, "lib/" + FFMPEG_NATIVE_FILE_NAME);
            if (file.exists()) return file;
        }

        //fallback to the lib directory next to the files dir
        File filesDir               = context.getFilesDir();
        if (filesDir != null) {
            File dir                = filesDir.getParentFile();
            if (dir != null) {
                File file           = new File(dir, "lib/" + FFMPEG_NATIVE_FILE_NAME);
                if (file.exists()) return file;
            }
        }

        //Fall back to the library path inside the APK
        final boolean api_above_23  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // The APK path below is returned without an existence check, so on API 23 and above this
        // method returns a non-null File whenever sourceDir is set.
        if (api_above_23 && !TextUtils.isEmpty(apkPath)) {
            String at = "!";
            String rootPath = apkPath;

            // APK_ROOT path must terminate without trailing '/'
            if (apkPath.endsWith("/")) {
                rootPath = apkPath.substring(0, (apkPath.length() - 1));
            }

            // For example, sourceDir "/data/app/x/base.apk" on an armeabi-v7a device gives
            // "/data/app/x/base.apk!/lib/armeabi-v7a/libffmpeg.so". Any architecture other than
            // ARMV7 selects the arm64-v8a folder.
            return new File(rootPath + at, !ARMV7.equals(getCpuArch()) ? "lib/arm64-v8a/" + FFMPEG_NATIVE_FILE_NAME : "lib/" + ARMV7 + "/" + FFMPEG_NATIVE_FILE_NAME);
        }
        return null;
    }

    /**
     * Picks the native library folder by API level: nativeLibraryDir from Gingerbread on, dataDir
     * plus "/lib" from Donut, otherwise a path built from the package name.
     */
    public static String getLibraryDirectory(Context context) {
        String directory;
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.GINGERBREAD) {
            final ApplicationInfo appInfo = context.getApplicationInfo();
            directory = appInfo.nativeLibraryDir;
        } else if (apiVersion >= Build.VERSION_CODES.DONUT) {
            directory = context.getApplicationInfo().dataDir + "/lib";
        } else {
            directory = "/data/data/" + context.getPackageName() + "/lib";
        }
        return directory;
    }

    /**
     * Makes up to INSTALL_NATIVE_MAX_RETRY attempts, 200 ms apart. Each attempt extracts the
     * binary, makes it executable, and returns its path when the SHA-1 matches the expected value.
     * cpuType becomes the file name of the extracted binary. Returns null when every attempt
     * fails, and at once when the thread is interrupted.
     */
    private String installBinary(Context context, String cpuType) {
        int maxTry = 0;
        File binFile;
        do {
            if (isInterrupted()) return null;
            try {
                FMCLogger.i("Extract:CpuTarget::", getCpuArch());
                final String mCpuArch = getCpuArch();

                //Returning extracted file.
                binFile = extractNative(context, mCpuArch, cpuType);

                //operation aborted
                if (isInterrupted()) return null;
                if (binFile != null) {
                    if (isInterrupted()) return null;
                    Runtime.getRuntime().exec("chmod 555 " + binFile.getAbsolutePath()).waitFor();

                    if (isInterrupted()) return null;
                    //Compare extracted and target checksum
                    final String mChksm     = getSha1Checksum(binFile.getAbsolutePath());
                    // True on the fifth attempt (maxTry 4). There, a file that extracted but
                    // failed the checksum is still returned instead of null.
                    final boolean maxRetry  = maxTry + 1 >= INSTALL_NATIVE_MAX_RETRY;
                    final String targetChksm= getTargetNativeChksum(mCpuArch);

                    if (isInterrupted()) return null;
                    FMCLogger.i("CompareNative::", targetChksm + ", " + mChksm);
                    if (targetChksm.equalsIgnoreCase(mChksm) || maxRetry) return binFile.getAbsolutePath();
                }
            } catch (Throwable e) {
                FMCLogger.e(TAG, "installBinary failed: " + e.getLocalizedMessage());
            }
            if (isInterrupted()) return null;
            try {
                // The pause gives a failed extraction time to settle before the next attempt
                // deletes and recreates the bin directory.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isInterrupted()) return null;
        } while (++maxTry < INSTALL_NATIVE_MAX_RETRY);
        return null;
    }

    /**
     * Copies a raw resource to the file in 1 KB chunks and then runs chmod with the given mode
     * string. Errors from opening, writing or chmod reach the caller.
     */
    private void copyRawFile(Context context, int resid, File file, String mode) throws Throwable {
        final String abspath = file.getAbsolutePath();
        // write the resource to a file
        final FileOutputStream out = new FileOutputStream(file);
        InputStream is = context.getResources().openRawResource(resid);
        byte buf[] = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        closeQuietly(out);
        closeQuietly(is);
        // change the permission
        Runtime.getRuntime().exec("chmod " + mode + " " + abspath).waitFor();
    }

    /**
     * Closes the stream if it is not null and swallows IOException, so cleanup never masks an
     * earlier result.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // do nothing
        }
    }

    private void installBinaries(Context context) {
        mFfmpegBin      = installBinaryIfRequired(context);
    }

    /**
     * Uses the first file found by getFFmpegSOFile. When none is found, it falls back to the
     * stored path, but only if that path ends with libffmpeg.so; the fallback is not checked for
     * existence here. Returns null and leaves the preference unchanged when neither is available.
     */
    private String installBinaryIfRequired(Context context) {
        final SharedPreferences.Editor editor = mPref.edit();

        String sourcePath = mPref.getString(PREF_KEY_FFMPEG_PATH, "");
        File binFile        = getFFmpegSOFile(context);
        if (binFile == null && sourcePath.endsWith(FFMPEG_NATIVE_FILE_NAME)) {
            binFile         = new File(sourcePath);
        }

        if (null == binFile) return null;
        try {
            // Making the file executable is best effort. A failing chmod is ignored and the path
            // is still stored.
            Runtime.getRuntime().exec("chmod 555 " + binFile.toString()).waitFor();
        } catch (InterruptedException|IOException ignored) {}
        // commit writes synchronously, so runFmpegCommand and isInstalled see the new path as soon
        // as construction finishes.
        editor.putString(PREF_KEY_FFMPEG_PATH, binFile.getAbsolutePath()).commit();
        return binFile.getAbsolutePath();
    }

    /**
     * Returns an empty string rather than null when the package cannot be found.
     */
    private String getApkPath(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    public String getBinaryPath() {
        return mFfmpegBin;
    }

    private int execFFMPEG(List<String> cmds, ShellCallback sc) throws Throwable {
        return execProcess(cmds, sc);
    }

    /**
     * Runs the argument list as a process and drives the callback in order: shellOut with the full
     * command line, onStartProcess, each stderr line through ShellObserver, then processComplete
     * with the exit code. Stdout is not read. Throws IllegalArgumentException for a null or empty
     * list.
     */
    private int execProcess(List<String> cmds, ShellCallback sc) throws Throwable {
        if (cmds == null || cmds.isEmpty()) throw new IllegalArgumentException("cmds list is empty");
        String[] args           = new String[cmds.size()];
        StringBuilder cmdBuilder = new StringBuilder();
        for (int i = 0; i < cmds.size(); i++) {
            // The "%s" format turns each element into its string form; a null element becomes
            // "null".
            args[i]             = String.format(Locale.US, "%s", cmds.get(i));
            cmdBuilder.append(args[i]).append(' ');
        }
        // The uppercased command line, with "*" appended, serves only as the name given to the
        // observer thread.
        final String cmd        = cmdBuilder.toString().toUpperCase(Locale.ENGLISH);
        final ProcessBuilder processBuilder = new ProcessBuilder(args);
        if (sc != null) sc.shellOut(cmdBuilder.toString());
        Process process     = processBuilder.start();
        if (sc != null) sc.onStartProcess(process);

        //Open Stream Gobbler here to read process logging
        final Thread shellObserver = new ShellObserver(cmd + "*", process.getErrorStream(), sc);
        shellObserver.start();
        // Stays 1 when waitFor is interrupted, so an interrupted run reports a non-zero code to
        // processComplete and to the caller.
        int result          = 1;
        try {
            FMCLogger.i("Shell::", "Wait for Process");
            result          = process.waitFor();
            FMCLogger.i("Shell::", "Process finished");
        } catch (InterruptedException e) {
            //stop the stream gobbler thread
            try {shellObserver.interrupt();} catch (Throwable ignored) {}
            FMCLogger.i("Shell::", "Processed Interrupted: " + e.getMessage());
        }
        try {
            long nowt = System.currentTimeMillis();
            FMCLogger.i("Shell::", "Wait for shellObserver: " + nowt);
            // Waits until the reader has passed every line to shellOut, so processComplete and
            // getInfo see the whole output.
            shellObserver.join();
            FMCLogger.i("Shell::", "shellObserver is Dead: " + System.currentTimeMillis() + ":" + (nowt + 200));
        } catch (InterruptedException e) {
            FMCLogger.i("Shell::", "Failed Wait for shellObserver");
        }
        FMCLogger.i("Shell::", "Result code: " + result);
        if (sc != null) sc.processComplete(result);
        return result;
    }

    /**
     * Edits the list returned by getCommand in place, so that list must be mutable. For example,
     * ["./ffmpeg","-i","a.mp4","b.mp3"] becomes ["<stored path>","-y","-i","a.mp4","b.mp3"]. The
     * "-y" insertion runs after the path is prepended, so index 1 is just after the binary.
     * Returns -1 without running anything when no path is stored.
     */
    public int runFmpegCommand(Command mFmpegCommand, ShellCallback sc) throws Throwable {
        if (mFmpegCommand == null) throw new IllegalArgumentException("command is null");
        final List<String> commandChain = mFmpegCommand.getCommand();
        if (commandChain == null || commandChain.isEmpty()) throw new IllegalArgumentException("commandChain is null");
        final String mBin =  mPref.getString(PREF_KEY_FFMPEG_PATH, "");

        //Remove it, if it start with relative path
        if (commandChain.get(0).equals("./ffmpeg")) {
            // The relative name is removed before the empty-path check, so the list is shortened
            // even when the method then returns -1.
            commandChain.remove(0);
        }

        //Prepend the stored binary path
        if (TextUtils.isEmpty(mBin)) return -1;
        if (!mBin.equals(commandChain.get(0))) {
            commandChain.add(0, mBin);
        }

        //Force override output, and trap the confirmation
        if (!commandChain.contains("-y")) commandChain.add(1, "-y");
        return execFFMPEG(commandChain, sc);
    }

    /**
     * Runs FFmpeg with only "-i <absolute path>" and no output, so the data comes from the stream
     * description FFmpeg prints to stderr. The exit code is not checked. The same ClipItem is
     * returned with whatever fields the parser could fill; fields with no matching line keep their
     * earlier values.
     */
    public ClipItem getInfo(ClipItem clipItem) throws Throwable {
        Command.Builder builder = new Command.Builder();
        builder.addCommand("-i", new File(clipItem.path).getAbsolutePath());

        InfoParser infoParser = new InfoParser(clipItem);
        runFmpegCommand(builder.build(), infoParser);
        return clipItem;
    }

    /**
     * Callback that parses FFmpeg stderr lines into the ClipItem given to its constructor. It
     * writes straight into that object while the process runs.
     */
    private class InfoParser extends ShellCallback {
        private int retValue;
        private ClipItem media;

        public InfoParser(ClipItem clipItem) {
            this.media = clipItem;
        }

        /**
         * Converts "h:m:s" text to milliseconds. For example, "01:02:03.50" gives 3600 + 120 + 3.5
         * = 3723.5 s, or 3723500 ms. Fewer than three parts (including null, which splits to one
         * empty part) or a non-numeric part gives -1.
         */
        private double getTimeInMillFromPattern(String timePattern) {
            double result               = 0;
            final String timeFormat     = timePattern == null ? "" : timePattern;
            final String[] timeUnit     = timeFormat.split(":");
            if (timeUnit.length < 3) {
                result                  = -1;
            } else {
                try {
                    //hrs in sec
                    result              += (Double.parseDouble(timeUnit[0]) * (60 * 60));
                    //minutes to sec
                    result              += (Double.parseDouble(timeUnit[1]) * 60);
                    //sec
                    result              += (Double.parseDouble(timeUnit[2]));

                    //sec to milliseconds
                    result              *= 1000;
                } catch (NumberFormatException e) {
                    result              = -1;
                }
            }
            return result;
        }

        @Override
        public void onStartProcess(Process process) {
            super.onStartProcess(process);
        }

        @Override
        public void shellOut(String shellLine) {
            // Lines are lowercased first, which is why every pattern and marker below is written
            // in lowercase. The three stream checks form an else-if chain, so a line fills at most
            // one group, while the rotation check runs on every line.
            FMCLogger.i("Shell::ClipInfo::", shellLine);
            shellLine                   = shellLine == null ? "" : shellLine;
            shellLine                   = shellLine.toLowerCase().trim();
            //DURATION
            if (shellLine.contains("duration:")) {
                final String duration   = getDuration(shellLine);
                this.media.duration    = duration;
                // The -1 failure value from getTimeInMillFromPattern is cast to -1 ms.
                this.media.durationInMilli   = (long) getTimeInMillFromPattern(duration);
                FMCLogger.i("Shell::VideoInfo::duration: ", duration + ", " + this.media.durationInMilli);
            }
            //VIDEO
            else if (shellLine.contains(": video:")) {
                final String videoDetails = getVideoDetails(shellLine);
                FMCLogger.i("Shell::VideoInfo: ", videoDetails);
                if (videoDetails != null) {
                    // getVideoDetails always joins exactly four comma-separated values, so indices
                    // 0 to 3 exist. A value that was not found arrives as the literal text "null".
                    final String[] fields   = videoDetails.split(",");
                    this.media.videoCodec  = fields[0];
                    this.media.frameSize   = fields[1];
                    this.media.videoBitrate= fields[2];
                    this.media.frameRate   = fields[3];
                }
            }
            //AUDIO
            else if (shellLine.contains(": audio:")) {
                final String audioDetails = getAudioDetails(shellLine);
                FMCLogger.i("Shell::AudioInfo: ", audioDetails);
                if (audioDetails != null) {
                    // Same four-field layout as the video case: codec, sample rate, channel mode,
                    // bitrate.
                    final String[] fields   = audioDetails.split(",");
                    this.media.audioCodec   = fields[0];
                    this.media.audioFrequency= fields[1];
                    this.media.audioMode    = fields[2];
                    this.media.audioBitrate = fields[3];
                }
            }

            //Check if there's rotation
            final Pattern pattern = Pattern.compile("rotate[ ]*:[ ]*[\\d+-]*", Pattern.MULTILINE);
            // For example, "rotate          : -90" matches, the spaces are removed to give
            // "rotate:-90", and the part after the colon, "-90", is stored.
            final Matcher matcher = pattern.matcher(shellLine);
            if (matcher.find()) {
                final String rotation       = matcher.group(0).replaceAll(" ", "").trim();
                final String[] mRotation    = rotation.split(":");
                if (mRotation.length >= 2) {
                    this.media.rotate   = mRotation[1].trim();
                    FMCLogger.i("Shell::VideoInfo::rotate: ", this.media.rotate);
                }
            }
        }

        /**
         * For example, "duration: 00:01:30.50, start: 0.000000" yields "00:01:30.50". The
         * lookbehind keeps the label out of the match, and the character class stops at the comma.
         */
        private String getDuration(String shellLine) {
            String duration             = null;
            shellLine                   = shellLine.toLowerCase().trim();
            if (TextUtils.isEmpty(shellLine) || !shellLine.contains("duration:"))
                return null;

            final Pattern pattern = Pattern.compile("(?<=duration:)[ ]*[\\d:.]*", Pattern.MULTILINE);
            final Matcher matcher = pattern.matcher(shellLine);
            if (matcher.find()) {
                duration             = matcher.group(0).replace("duration:", "").trim();
            }
            return duration;
        }

        /**
         * For example, "audio: aac (lc) (mp4a / 0x6134706d), 44100 hz, stereo, fltp, 128 kb/s"
         * gives "aac,44100 hz,stereo,128 kb/s". The codec is the first word before the first
         * comma. Each other value is the first regex match, with its unit kept.
         */
        private String getAudioDetails(String shellLine) {
            if (TextUtils.isEmpty(shellLine) || !shellLine.contains("audio:") || (shellLine.length() < 6))
                return null;
            shellLine                   = shellLine.trim();

            ///Extract (codec, audioFrequency, mAudioMode, audioBitrate)
            shellLine                   = shellLine.substring(shellLine.indexOf("audio:") + "audio:".length()).trim();
            final String audioCodec     = shellLine.split(",")[0].trim().split(" ")[0].trim();

            //getting the frequency, of sampling
            final Pattern freqPattern   = Pattern.compile("([ ]*[\\d.]*[ ]*)(hz)", Pattern.MULTILINE);
            final Matcher freqMatcher   = freqPattern.matcher(shellLine);
            final String freq           = freqMatcher.find() ? freqMatcher.group(0).trim() : null;

            //audioCodec channel
            final String audioMode      = !shellLine.toLowerCase().contains("stereo") ? "mono" : "stereo";

            //audioCodec bitrate
            final Pattern bitRatePattern= Pattern.compile("([ ]*[\\d.]*[ ]*)(kb\\/s)", Pattern.MULTILINE);
            final Matcher bitrateMatcher= bitRatePattern.matcher(shellLine);
            final String audioBitrate   = bitrateMatcher.find() ? bitrateMatcher.group(0).toLowerCase().trim() : null;
            return (audioCodec + "," + freq + "," + audioMode + "," + audioBitrate);
        }

        /**
         * For example, "video: h264 (high) (avc1 / 0x31637661), yuv420p, 1920x1080, 4000 kb/s,
         * 29.97 fps" gives "h264,1920x1080,4000 kb/s,29.97 fps".
         */
        private String getVideoDetails(String shellLine) {
            if (TextUtils.isEmpty(shellLine) || !shellLine.contains("video:") || (shellLine.length() < 6))
                return null;
            shellLine                   = shellLine.trim();

            //Extract (codec, frame size, video bitrate, frame rate)
            shellLine                   = shellLine.substring(shellLine.indexOf("video:") + "video:".length()).trim();
            final String videoCodec     = shellLine.split(",")[0].trim().split(" ")[0].trim();

            //Getting framesize
            final Pattern framesizePattern  = Pattern.compile("(\\b[^0]\\d+x[^0]\\d+\\b)", Pattern.MULTILINE);
            // The [^0] before each dimension stops hex tags such as "0x31637661" from matching,
            // since those start with a zero before the x.
            final Matcher framesizeMatcher  = framesizePattern.matcher(shellLine);
            final String frameSize      = framesizeMatcher.find() ? framesizeMatcher.group(0).trim() : null;

            //getting the videobitrate information
            final String bitratePatern  = "[ ]*[\\d.]*[ ]*(kb\\/s)";
            final Pattern bitrateRegex  = Pattern.compile(bitratePatern, Pattern.MULTILINE);
            final Matcher bitrateMatcher= bitrateRegex.matcher(shellLine);
            final String bitrate        = bitrateMatcher.find() ? bitrateMatcher.group(0).toLowerCase().trim() : null;

            //getting the frame rate
            final Pattern framePattern  = Pattern.compile("([ ]*[\\d.]*[ ]*)(fps)", Pattern.MULTILINE);
            final Matcher frameMatcher  = framePattern.matcher(shellLine);
            final String frameRate      = frameMatcher.find() ? frameMatcher.group(0).toLowerCase().trim() : null;
            return (videoCodec + "," + frameSize + "," + bitrate+ "," + frameRate);
        }

        /**
         * Only records the exit code; parsing has already finished by the time this is called.
         */
        @Override
        public void processComplete(int retValue) {
            this.retValue               = retValue;
        }
    }

    /**
     * Reads the current thread's interrupt flag without clearing it, so every check along the
     * extraction path sees the same interrupt.
     */
    private boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Deletes and recreates the bin directory, then unpacks the "lcodecs.so" asset into it with
     * NativeLoader. The entry named exactly after the ABI is renamed to native_file and made
     * executable, and every other entry is deleted. Returns the binary, or null on any failure or
     * interrupt.
     */
    private File extractNative(Context context, String abi, String native_file) {
        if (isInterrupted()) return null;

        // An ABI that is null or not in the ABI list falls back to ARMV7. The comparison with
        // directory entries below ignores case.
        abi                 = abi == null || !ABI.contains(abi.trim().toLowerCase()) ? ARMV7 : abi;

        FMCLogger.i("Extract:ExtractArchive:", "Start...");
        String path;
        boolean rename      = false;
        File destDirSpecific;
        try {
            //Extract the native archive from assets into the bin directory
            final File destDir      = context.getDir(MAIN_DIR_NAME, Context.MODE_PRIVATE);
            destDirSpecific         = new File(destDir, BIN_DIR_NAME);
            // Wiping first means the listing below contains only what this extraction produced.
            Utils.deleteFile(destDirSpecific.getPath());
            FileUtils.createDir(destDirSpecific);

            int result;
            try {
                if (isInterrupted()) return null;
                destDirSpecific.mkdirs();
                // A thrown extraction error is turned into code 2, which takes the
                // delete-and-return-null path below.
                result              = NativeLoader.extractFromAssets(context.getAssets(), "lcodecs.so", destDirSpecific.getAbsolutePath());
            } catch (final Throwable throwable) {
                Utils.deleteFile(destDirSpecific.getPath());
                FMCLogger.i("Extract:ExtractArchive:", "Failed: " + throwable.getMessage());
                result              = 2;
            }

            //operation aborted
            if (isInterrupted()) return null;

            FMCLogger.i("Extractt:IsInterrupted", isInterrupted() + "");
            FMCLogger.i("Extract:ExtractArchive:", "Done with code: " + result);
            // Only codes 0 and 1 continue. Codes 2 and 8 remove the directory before returning
            // null; any other code returns null and leaves the directory in place.
            switch (result) {
                case 0:
                case 1:
                    break;
                case 2:
                case 8: {
                    Utils.deleteFile(destDirSpecific.getPath());
                    return null;
                }
                default:
                    return null;
            }

            //Rename extracted
            path                = new File(destDirSpecific, native_file).getAbsolutePath();

            // The listing is taken before the loop starts, so the renamed file is not visited
            // again and deleted.
            final File[] files  = destDirSpecific.listFiles();
            if (files != null) {
                rename          = false;
                for (File file : files) {
                    if (abi.equalsIgnoreCase(file.getName())) {
                        FMCLogger.i("Extract:Target", abi + ", " + file.getName());

                        // When the rename fails, the entry is used under its original name.
                        if (!file.renameTo(new File(path))) {
                            path       = file.getAbsolutePath();
                        }

                        // Succeeds when the file is already executable or can be made executable
                        // for all users. With no entry matching the ABI this stays false, and the
                        // directory is deleted.
                        rename = new File(path).canExecute() || new File(path).setExecutable(true, false);
                        FMCLogger.i("Extract:Target:Rename", rename + "");
                    } else {
                        FMCLogger.i("Extract:", abi + ", " + file.getName());
                        Utils.deleteFile(file.getPath());
                    }
                }
            }

            if (isInterrupted()) return null;

            //Check if the target binary is ready
            if (rename) {
                FMCLogger.i("ExtractNative::", "finished...");
                return new File(path);
            }
            Utils.deleteFile(destDirSpecific.getPath());
            FMCLogger.i("ExtractNative::", "failed...");
        } catch (Throwable th) {
            return null;
        }
        return null;
    }

    /**
     * Receives each line passed to onLine and forwards it to the callback's shellOut; lines are
     * dropped when the callback is null.
     */
    private class ShellObserver extends StreamGobbler implements StreamGobbler.OnLineListener {
        private ShellCallback sc;
        ShellObserver(String shellName, InputStream is, ShellCallback sc) {
            super(shellName, is);
            this.sc = sc;
        }

        @Override
        public void onLine(String line) {
            if (sc != null) {
                sc.shellOut(line);
            }
        }
    }

    /**
     * Copies the "lcodecs.so" asset as a plain file into the main private directory, replacing any
     * earlier copy. Returns that file, or null on interrupt or IOException.
     */
    private File copyNativeArchive(Context context) {
        FMCLogger.i("Extract:CopyArchive:", "Start...");

        if (isInterrupted()) return null;
        final File mainDir  = context.getDir(MAIN_DIR_NAME, Context.MODE_PRIVATE);
        final File localZip = new File(mainDir, "lcodecs.so");
        if (localZip.exists()) Utils.deleteFile(localZip.getPath());

        FileOutputStream output         = null;
        InputStream input               = null;
        try {
            if (isInterrupted()) return null;
            output                      = new FileOutputStream(localZip);
            input                       = context.getAssets().open("lcodecs.so");

            final byte[] buf            = new byte[1024];
            int len;

            if (isInterrupted()) return null;
            // The interrupt flag is checked before every 1 KB chunk, so a long copy can stop
            // partway through.
            while ((len = input.read(buf)) > 0) {
                if (isInterrupted()) return null;
                output.write(buf, 0, len);
            }

            FMCLogger.i("Extract:CopyArchive:", "Done..., " + getSha1Checksum(localZip.getPath()));
            closeQuietly(output);
            closeQuietly(input);

            //operation aborted
            if (isInterrupted()) return null;
            return localZip;
        } catch (final IOException e) {
            FMCLogger.i("Extract:CopyArchive:", "Failed: " + e.getMessage());
            // A partly written copy is deleted so that a later call does not find a truncated
            // file.
            Utils.deleteFile(localZip.getPath());
            return null;
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }
    }

}
