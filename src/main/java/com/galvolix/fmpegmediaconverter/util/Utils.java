/*
 * Static Android helpers for a media converter: they build view and share intents for a file path,
 * turn time strings into milliseconds and back, register new media with the MediaStore and media
 * scanner, zip and unzip files, and check the foreground task, installed packages and
 * connectivity. getPlayIntent and getShareFileIntent both get their URI from getUri, which picks a
 * file URI or a FileProvider content URI by API level. The public static methods share no state,
 * and each call stands alone.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {

    public static Intent getPlayIntent(Context context, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File f = new File(path);
        Uri uri = getUri(f, context);
        String mimeType = FileUtils.getMimeType(f);
        if (!TextUtils.isEmpty(mimeType)) {
            intent.setDataAndType(uri, mimeType);
        } else {
            int type = FileUtils.getFileType(path);
            // 3 = video, 2 = audio, 1 = image
            switch (type) {
                case FileUtils.TYPE_VIDEO:
                    intent.setDataAndType(uri, "video/*");
                    break;
                case FileUtils.TYPE_AUDIO:
                    intent.setDataAndType(uri, "audio/*");
                    break;
                case FileUtils.TYPE_IMAGE:
                    intent.setDataAndType(uri, "image/*");
                    break;
                default:
                    intent.setDataAndType(uri, "*/*");
                    break;
            }
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setDataAndType(uri, "*/*");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The receiving app needs this grant to read a FileProvider content URI, which is the kind
        // getUri returns from Android N on.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Uri getUri(File file, Context context) {
        Uri uri = null;
        if (file != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            }
        }
        return uri;
    }


    /**
     * Parses the time as a moment on 1970-01-01 in UTC, so the result is the span it names in
     * milliseconds. For example, pattern "HH:mm:ss" with "00:01:30" parses as 1970-01-01 00:01:30
     * UTC, which gives 90000. The format is lenient by default, so "25:00:00" rolls into the next
     * day and gives 90000000. On a parse failure it returns -1.
     */
    public static long getTimeFromPattern(String pattern, String time) {
        SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd " + pattern, Locale.ENGLISH);
        source.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = source.parse("1970-01-01 " + time);
            return date.getTime();
        } catch (ParseException e) {
            FMCLogger.i("time message", e.getMessage());
        }
        return -1;
    }

    /**
     * The formatter works in the default time zone, so the raw offset is subtracted first so that
     * the local wall clock shows the span itself. For example, in UTC+2 (offset 7200000), 90000
     * becomes -7110000, which is 22:01:30 UTC on the prior day and 00:01:30 local, so "HH:mm:ss"
     * gives "00:01:30".
     */
    public static String formatTime(String pattern, long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return formatter.format(milliSeconds - (TimeZone.getDefault().getRawOffset()));
    }

    public static boolean deleteFile(String path) {
        return FileUtils.deleteFile(path);
    }

    /**
     * Returns at once on an empty path or a null context. For video, audio or image files it first
     * inserts a MediaStore row and ignores any failure. On KitKat and later it then asks the
     * scanner to index the path. Whatever happened, it ends by broadcasting a scan request.
     */
    public static void notifySystem(final Context context, String path) {
        if (TextUtils.isEmpty(path) || context == null) {
            return;
        }
        Uri uri = null;
        int fileType = FileUtils.getFileType(path);
        boolean isVideo = fileType == FileUtils.TYPE_VIDEO, isAudio = fileType == FileUtils.TYPE_AUDIO, isImage = fileType == FileUtils.TYPE_IMAGE;
        if (isVideo || isAudio || isImage) {
            File file = new File(path);
            String mimType = FileUtils.getMimeType(file);
            // With no known MIME type, the category decides a wildcard; the else branch is reached
            // only for images because of the check above.
            if (TextUtils.isEmpty(mimType)) {
                if (isVideo) {
                    mimType = "video/*";
                } else if (isAudio) {
                    mimType = "audio/*";
                } else {
                    mimType = "image/*";
                }
            }
            FMCLogger.i("notifySystem::", "mimType: " + mimType);
            ContentValues values = new ContentValues();
            // MediaStore date columns hold seconds, not milliseconds.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimType);
            values.put(MediaStore.MediaColumns.DATA, path);
            try {
                // If the insert throws, for instance because the row exists or the provider
                // rejects the DATA column, uri stays null and the scanner and broadcasts below
                // still run.
                uri = context.getContentResolver().insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : (isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI), values);
            } catch (Throwable e) {
            }
        }
        FMCLogger.i("notifySystem::", uri == null ? "not inserted" : uri.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The listener runs later, after the scan, and so after the final broadcast below. A
            // null uri there means the scanner did not index the file.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri == null) {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(new File(path))));
                        return;
                    }
                    ContentResolver contentResolver = context.getContentResolver();
                    if (contentResolver == null) {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(new File(path))));
                        return;
                    }
                    // Sets both date columns to the moment the scan finished, overriding what the
                    // scanner recorded.
                    long dateNow = System.currentTimeMillis() / 1000;
                    ContentValues modified = new ContentValues();
                    modified.put(MediaStore.MediaColumns.DATE_ADDED, dateNow);
                    modified.put(MediaStore.MediaColumns.DATE_MODIFIED, dateNow);
                    contentResolver.update(uri, modified, null, null);
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(new File(path))));
                }
            });
        }
        // This runs straight away and uses the inserted row's URI when the insert succeeded, or
        // else a file URI for the path.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(uri == null ? Uri.fromFile(new File(path)) : uri));
    }

    public static Intent getShareFileIntent(Context context, String path) {
        if (TextUtils.isEmpty(path))
            return null;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri shareUri = getUri(new File(path), context);
        FMCLogger.i("ShareUri:", shareUri.toString());
        String extension = MimeTypeMap.getFileExtensionFromUrl(shareUri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(type)) {
            switch (FileUtils.getFileType(path)) {
                case FileUtils.TYPE_AUDIO:
                    type = "audio/*";
                    break;
                case FileUtils.TYPE_VIDEO:
                    type = "video/*";
                    break;
                default:
                    type = "*/*";
                    break;
            }
        }
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getUri(new File(path), context));
        // setFlags replaces all earlier flags, so the activity flag must be added after it.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return shareIntent;
    }

    /**
     * The uri must have a scheme, or getScheme returns null and the call throws. Any scheme other
     * than content goes through java.net.URL, and its content object is cast to InputStream. A
     * handler that returns another type makes that cast throw ClassCastException.
     */
    public static InputStream getInputStream(Context context, Uri uri) throws IOException {
        if (uri.getScheme().contentEquals("content")) {
            ContentResolver contentResolver = context.getContentResolver();
            return contentResolver.openInputStream(uri);
        } else {
            return (InputStream) new URL(uri.toString()).getContent();
        }
    }

    /**
     * Skips null and swallows IOException, so finally blocks can close several streams without one
     * failure stopping the rest.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {

        }
    }


    /**
     * Entry names are the last path segments, lowercased and made unique by a counter prefix. For
     * example, /a/Song.mp3, /b/song.mp3 and /c/song.mp3 become song.mp3, 1_song.mp3 and
     * 2_song.mp3. The outcome is only logged, so callers get no result.
     */
    public static void zip(String[] files, String zipFile) {
        ZipOutputStream out = null;
        int progress = 0, totalSize = 0;
        int i = 0;
        BufferedInputStream[] bufferedInputStreamList = new BufferedInputStream[files.length];
        try {
            final int BUFFER = 2048;
            // Unique (case-insensitive) entry names
            List<String> names = new ArrayList<>();
            for (int j = 0; j < files.length; j++) {
                String name = files[j].substring(files[j].lastIndexOf("/") + 1), fileName = name;
                int index = 0;

                while (names.contains(fileName.toLowerCase())) {
                    index++;
                    fileName = index + "_" + name;
                }
                names.add(fileName.toLowerCase());
            }
            // All inputs are opened before the archive is created. A missing file therefore ends
            // in the FileNotFoundException handler while out is still null, and no zip file is
            // written. available() on a fresh FileInputStream gives the bytes left to read, and
            // these sum to the total for progress.
            for (int k = 0; k < files.length; k++) {
                bufferedInputStreamList[k] = new BufferedInputStream(new FileInputStream(files[k]), BUFFER);
                totalSize += bufferedInputStreamList[k].available();
            }
            // FileOutputStream truncates an existing file at zipFile.
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (; i < files.length; i++) {
                BufferedInputStream inputStream = bufferedInputStreamList[i];
                int size = inputStream == null ? 0 : inputStream.available();
                ZipEntry entry = new ZipEntry(names.get(i));
                out.putNextEntry(entry);
                int count;
                byte data[] = new byte[BUFFER];
                // Copies at most size bytes in chunks of up to BUFFER, and stops early if a read
                // returns 0 or -1.
                while (true) {
                    if (size <= 0) {
                        break;
                    }
                    count = inputStream.read(data, 0,
                            (size > BUFFER) ? BUFFER : size);
                    if (count > 0) {
                        out.write(data, 0, count);
                        size -= count;
                        progress += count;
                        // For example, 1024 bytes copied out of 4096 in total logs 25.
                        int percentage = (int) (((double) progress / (double) totalSize) * 100);
                        Log.i("Progress", percentage + "");
                    } else {
                        break;
                    }
                }
            }

        } catch (FileNotFoundException e) {
            Log.i("ProgressError1", e.getMessage());
            e.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
            Log.i("ProgressError2", ie.getMessage());
        } finally {
            try {
                // Closing the ZipOutputStream writes the archive's central directory; without it
                // the zip file is unreadable.
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("ProgressError3", e.getMessage());
            }
            for (BufferedInputStream inputStream : bufferedInputStreamList) {
                closeQuietly(inputStream);
            }
        }
        // Logs success only when every file was visited and the bytes copied equal the total
        // measured before writing.
        if (i == files.length && progress == totalSize) {
            Log.i("Progress", "Success");
        } else {
            Log.i("Progress", "Fail");
        }
    }

    /**
     * Extracts into a folder next to the archive, named after it without the extension. For
     * example, /sdcard/out/pack.zip extracts into /sdcard/out/pack/. A name with no dot makes
     * substring throw StringIndexOutOfBoundsException, which is not caught. It returns false on an
     * IOException.
     */
    public static boolean unzip(String zipFile) {

        String path = zipFile.substring(0, (zipFile.lastIndexOf("/") + 1)), fileName = zipFile.replace(path, "").trim();
        ZipInputStream zin = null;
        try {
            final int BUFFER = 2048;

            ZipEntry entry;
            // This is the compressed archive length, while extractedSize counts uncompressed
            // bytes, so the logged percentage can go past 100.
            long size = new File(zipFile).length();
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            String outDIR = path + fileName.substring(0, fileName.lastIndexOf(".")) + "/";
            File file = new File(outDIR);
            file.mkdirs();
            // The trailing separator stops a sibling folder such as /sdcard/out/pack2 from passing
            // the prefix check below.
            String outCanonical = file.getCanonicalPath() + File.separator;
            int extractedSize = 0;
            while ((entry = zin.getNextEntry()) != null) {

                String name = entry.getName();
                // Skip entries that would be written outside the output directory
                if (!new File(outDIR + name).getCanonicalPath().startsWith(outCanonical)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    File fmd = new File(outDIR + name);
                    fmd.mkdirs();
                    continue;
                }

                // Archives often list no entry for the folders their files lie in.
                new File(outDIR + name).getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(outDIR + name);
                byte bufferByte[] = new byte[BUFFER];
                try {
                    while (true) {
                        // At the end of the current entry, not of the archive, read returns -1,
                        // and getNextEntry then moves on.
                        int read = zin.read(bufferByte);
                        if (read == -1) {
                            break;
                        }
                        out.write(bufferByte, 0, read);
                        extractedSize += read;
                        int percentage = (int) (((double) extractedSize / (double) size) * 100);
                        Log.i("PRogress", extractedSize + ", " + size + ", " + percentage);
                    }
                } finally {
                    // Closes each output file even when a write throws, before the exception
                    // leaves the loop.
                    out.close();
                }
            }
            zin.closeEntry();
            try {
                zin.close();
            } catch (IOException ei) {
                ei.printStackTrace();
            }

            // Entries skipped by the path check do not make the result false.
            return true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            closeQuietly(zin);
        }
    }

    /**
     * Connects to the media scanner at construction, scans mFilename with mMimetype when
     * connected, and disconnects once that scan completes.
     */
    private static final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mConn = null;

        private String mFilename = null;

        private String mMimetype = null;

        /**
         * mFilename is set before connect() so that it is in place when onMediaScannerConnected is
         * called.
         */
        MyMediaScannerConnectionClient(Context ctx, File target, String mimetype) {
            mFilename = target.getAbsolutePath();
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mConn.scanFile(mFilename, mMimetype);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mConn.disconnect();
        }
    }

    /**
     * Returns false when the activity service is missing or no task is listed. getRunningTasks(1)
     * gives the most recent task; from Lollipop on, the platform limits it to the caller's own
     * tasks. The test is a substring match on the base activity's component string, so "com.foo"
     * also matches "com.foobar".
     */
    public static boolean isTopApp(Context context, String packageName) {
        ActivityManager service = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (service == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = service.getRunningTasks(1);
        if (runningTaskInfo != null && runningTaskInfo.size() > 0) {
            ComponentName componentInfo = runningTaskInfo.get(0).baseActivity;
            return componentInfo.toString().contains(packageName);
        }
        return false;
    }

    /**
     * Reports whether getPackageInfo finds the package. From Android 11 on, package visibility
     * rules can hide installed packages that the app has not declared it queries.
     */
    public static boolean checkApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when no ConnectivityManager is available. Otherwise it returns true only if an
     * active network exists and is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
