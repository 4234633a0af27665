/*
 * Runs a queue of ffmpeg conversion jobs one after another as an Android foreground service, and
 * reports progress and results to registered listeners and to a notification. Intents from the
 * static factories start a run, append jobs to it or cancel jobs. handleIntent fills the static
 * job lists, and startConvert spawns a worker thread with its own Looper and waits on mLock until
 * that thread has prepared FmpegMgr. BackgroundHandler then takes each pending job in turn and
 * runs its command. ShellCallback turns ffmpeg output into percent messages and its exit code into
 * success or failure, and mUiHandler forwards these to listeners before scheduling the next job or
 * MSG_UI_END. finish stops the worker, releases the wake lock, posts a summary notification, calls
 * onEnd and stops the service.
 */
package com.galvolix.fmpegmediaconverter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.activity.ConvertReportActivity;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellCallback;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.util.BeepManager;
import com.galvolix.fmpegmediaconverter.util.PermissionUtils;
import com.galvolix.fmpegmediaconverter.util.Utils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A started service only, since onBind returns null. Clients talk to it through the intent
 * factories and the static register, getProcessList and getExtra members, so the job lists and
 * listeners are static and outlive the service instance.
 */
public class MultiConvertService extends Service {

    /**
     * Listener for run events. Every method is invoked on the main looper: either straight from
     * mUiHandler and onStartCommand, or after onFinishFfmpegProcess and onCancelFFmpegProcess post
     * a message there.
     */
    public interface MultiConvertCallBack {
        void onCancelProcess(FFmpegProcess process);

        /**
         * exception is null when the run ends normally through sendEmptyMessage(MSG_UI_END). It is
         * set for an empty or invalid job list, missing storage permission or a failure to prepare
         * FmpegMgr.
         */
        void onEnd(Exception exception, List<FFmpegProcess> allProcesses);

        void onFinishProcess(FFmpegProcess process);

        void onStart(List<FFmpegProcess> allProcesses);

        /**
         * old is the last entry of sFinishedProcesses, or null when no job has finished yet in
         * this run.
         */
        void onStartProcess(FFmpegProcess old, FFmpegProcess current);

        void updateProgress(FFmpegProcess process, int progress);

        /**
         * Receives a subList view of sAllProcesses that covers only the jobs appended by the
         * latest convert intent.
         */
        void onNewListAdded(List<FFmpegProcess> newProcesses);
    }

    private static final String TAG = "MultiConvertService";
    private static final String ACTION_CONVERT = "MultiConvertService.ACTION_CONVERT";
    private static final String ACTION_CANCEL_PROCESS = "MultiConvertService.ACTION_CANCEL_PROCESS";
    private static final String ACTION_CANCEL_ALL = "MultiConvertService.ACTION_CANCEL_ALL";
    /**
     * Lowercased because shellOut compares it with a lowercased shell line, which makes the match
     * case-insensitive.
     */
    private static final String NO_SPACE_ERROR = "No space left on device".toLowerCase();

    public final static String ARG_PROCESS_LIST = "ARG_MULTI_PROCESS_LIST";
    public final static String ARG_PROCESS_ID = "ARG_MULTI_PROCESS_ID";
    public final static String ARG_PARENT_CLASS = "ARG_MULTI_PARENT_CLASS";
    public final static String ARG_NOTIF_ICON_ID = "ARG_MULTI_NOTIF_ICON_ID";
    private final static String ARG_LAUNCHER_ICON = "ARG_LAUNCHER_ICON";
    public final static String ARG_BANNER_ID = "ARG_BANNER_ID";
    public final static String ARG_INTERSTITIAL_ID = "ARG_INTERSTITIAL_ID";

    private static final String LOW_IMPORTANCE_CHANNEL_ID = "com.galvolix.fmpegmediaconverter.FINISH_CHANNEL_ID";
    private static final String HIGH_IMPORTANCE_CHANNEL_ID = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID";

    /**
     * Caps the total number of jobs in sAllProcesses for a whole run, including jobs appended
     * while it is running.
     */
    public static final int MAX_PROCESSES = 10;
    private static final int PROCESS_SUCCESS = 0;
    /**
     * Guards the job lists and the current job across the main thread, the worker thread and the
     * shell callbacks. It is also the monitor for the wait and notifyAll handshake between
     * startConvert and mConvertRunnable.
     */
    private final Object mLock = new Object();

    /**
     * Has the same value as MSG_UI_ON_START_PROCESS, but the two are only ever sent to different
     * handlers, so they never meet in one queue.
     */
    private static final int MSG_BACKGROUND_START_NEXT = 1;
    private static final int MSG_UI_ON_START_PROCESS = 1;
    private static final int MSG_UI_UPDATE_PROGRESS = 2;
    private static final int MSG_UI_ON_CANCEL_PROCESS = 3;
    private static final int MSG_UI_ON_FINISH_PROCESS = 4;
    private static final int MSG_UI_END = 5;


    /**
     * Shared by the preparing, progress and end notifications, so each one replaces the one shown
     * before it.
     */
    private static final int NOTIFICATION_ID = 1;

    public static final String ERROR_INVALID_COMMANDS_MSG = "Invalid command list";
    public static final String ERROR_STORAGE_PERMISSIONS_NOT_GRANTED_MSG = "Storage permission not granted";
    public static final String ERROR_PREPARING_FFMPEG = "Preparing ffmpeg error";

    /**
     * Holds the extras of the intent that started the run, plus the launcher icon, parent class
     * and notification icon that handleIntent adds. finish and onDestroy leave it in place.
     */
    private static Bundle sBundle;

    /**
     * Set by startConvert and cleared by finish. handleIntent uses it to choose between starting a
     * new run and appending to the current one.
     */
    private static boolean sIsRunning = false;

    private static List<MultiConvertCallBack> sListeners = new ArrayList<>();

    /**
     * Every accepted job of the current or last run, in id order. finish keeps it, so
     * getProcessList still shows the last run after it ends.
     */
    private static List<FFmpegProcess> sAllProcesses = new ArrayList<>();

    /**
     * sPendingProcesses holds the jobs not yet started, in FIFO order. sFinishedProcesses collects
     * the finished, failed or cancelled entries, and its last entry is passed as the previous job
     * in onStartProcess.
     */
    private static List<FFmpegProcess> sPendingProcesses = new ArrayList<>();
    private static List<FFmpegProcess> sFinishedProcesses = new ArrayList<>();

    private FmpegMgr mFmpegMgr;

    /**
     * The last percent shown in the notification. It is reset to -1 for each job so that the first
     * update is never skipped as a repeat. A value of 100 makes ACTION_CANCEL_PROCESS ignore the
     * current job.
     */
    private int mCurrentProgress = -1;

    /**
     * Set by ACTION_CANCEL_ALL. While it is set, the shell callbacks and BackgroundHandler ignore
     * further events. startConvert clears it for the next run.
     */
    private boolean mCancelAll;

    private boolean mInForeground = false;

    /**
     * Posted from onCreate on Android O and later. If nothing has put the service in the
     * foreground within 4 seconds, it shows the preparing notification through startForeground.
     */
    private Runnable checkForeground = new Runnable() {
        @Override
        public void run() {
            if (!mInForeground) {
                showPreparingNotification();
            }
        }
    };
    private Handler checkForegroundHandler = new Handler(Looper.getMainLooper());

    private Thread mWorkerThread;
    /**
     * Set by shellOut when ffmpeg prints the no-space message. It makes onFailedCurrentProcess
     * record NO_LEFT_SPACE_ERROR instead of FAIL, and it is reset before each job.
     */
    private boolean mNoSpaceLeftError;
    private Handler mBackgroundHandler;
    /**
     * The ffmpeg OS process of the current job, handed over by ShellCallback.onStartProcess.
     * isAlive checks it before cancelCurrentProcess and finish destroy it.
     */
    private Process mProcess;

    /**
     * The job being run. Every callback and handler step checks that its status is RUNNING before
     * acting, so a job that has been cancelled or finished stops receiving progress, success or
     * failure.
     */
    private static FFmpegProcess sCurrentProcess;

    private static boolean playBeepWhenFinished = true;

    private Class<?> mParentClass;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotifBuilder;
    private RemoteViews mNotifRemView;
    private BeepManager mBeepMgr;

    private int mNotifIconId;
    private int mLauncherIconId;
    /**
     * True while the worker thread prepares FmpegMgr. startConvert blocks on mLock until the
     * worker clears it.
     */
    private boolean preparingFmpegLocked = false;
    /**
     * Body of the worker thread. It prepares a Looper, obtains FmpegMgr, builds BackgroundHandler
     * on that Looper, wakes startConvert and loops until finish quits the Looper. If FmpegMgr
     * cannot be obtained, it wakes startConvert without creating a handler, and startConvert then
     * ends the run with ERROR_PREPARING_FFMPEG.
     */
    Runnable mConvertRunnable = new Runnable() {
        @Override
        public void run() {
            // Needed before a Handler can be built on this thread, and before Looper.loop below.
            Looper.prepare();
            if (mFmpegMgr == null) {
                try {
                    mFmpegMgr = FmpegMgr.getInstance(MultiConvertService.this);
                } catch (Throwable t) {
                    preparingFmpegLocked = false;
                    try {
                        synchronized (mLock) {
                            mLock.notifyAll();
                        }
                    } catch (IllegalMonitorStateException e) {
                    }
                    mFmpegMgr = null;
                    return;
                }
            }
            mBackgroundHandler = new BackgroundHandler(Looper.myLooper());
            // The flag is cleared before notifyAll so that the waiting loop in startConvert exits
            // once it wakes.
            preparingFmpegLocked = false;
            try {
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            } catch (IllegalMonitorStateException e) {
            }
            // Blocks here and serves BackgroundHandler messages until finish calls quit on this
            // Looper.
            Looper.loop();
        }
    };
    /**
     * Time of the last progress message sent. A value of -1 lets the next status line through the
     * one-second throttle in checkShellLine at once.
     */
    private long lastProgressNotification = -1;
    /**
     * Main-looper handler. It calls the listeners and drives the run: after each finished job it
     * starts the next one or ends the run.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reports the finished job, then queues the next start on the worker. With no
                // pending jobs left, it beeps and queues MSG_UI_END.
                case MSG_UI_ON_FINISH_PROCESS: {
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    if (process != null) {
                        onFinishFfmpegProcess(process);
                        if (!sPendingProcesses.isEmpty()) {
                            mBackgroundHandler.sendEmptyMessage(MSG_BACKGROUND_START_NEXT);
                        } else {
                            playBeep();
                            mBackgroundHandler.removeMessages(MSG_BACKGROUND_START_NEXT);
                            mUiHandler.sendEmptyMessage(MSG_UI_END);
                        }
                    }
                }
                break;
                // Ends the run. Any jobs still pending, and a current job still marked RUNNING,
                // are recorded as FAIL and reported before finish hands msg.obj (the error, or
                // null) to the listeners.
                case MSG_UI_END: {
                    // Drops the job messages still queued, so that no start, progress or finish
                    // event reaches listeners after onEnd.
                    removeMessages(MSG_UI_UPDATE_PROGRESS);
                    removeMessages(MSG_UI_ON_FINISH_PROCESS);
                    removeMessages(MSG_UI_ON_CANCEL_PROCESS);
                    removeMessages(MSG_UI_ON_START_PROCESS);

                    for (FFmpegProcess p : sPendingProcesses) {
                        if (p != null) {
                            p.status = FFmpegProcess.Status.FAIL;
                            onFinishFfmpegProcess(p);
                        }
                    }
                    if (sCurrentProcess != null && sCurrentProcess.status == FFmpegProcess.Status.RUNNING) {
                        sCurrentProcess.status = FFmpegProcess.Status.FAIL;
                        FFmpegProcess copy = FFmpegProcess.obtain(sCurrentProcess);
                        copy.status = FFmpegProcess.Status.FAIL;
                        sFinishedProcesses.add(copy);
                        onFinishFfmpegProcess(copy);
                    }
                    // These entries were marked FAIL in the loop above and are now moved to the
                    // finished list before the queue is emptied.
                    sFinishedProcesses.addAll(sPendingProcesses);
                    sPendingProcesses.clear();
                    sCurrentProcess = null;
                    finish((Exception) msg.obj);
                    break;
                }
                // msg.arg1 is the truncated percent from checkShellLine. The notification is
                // updated before the listeners are called.
                case MSG_UI_UPDATE_PROGRESS: {
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    int percent = msg.arg1;
                    showProgressNotification(percent);
                    for (MultiConvertCallBack listener : sListeners) {
                        if (listener != null) {
                            listener.updateProgress(process, percent);
                        }
                    }
                    break;
                }
                case MSG_UI_ON_START_PROCESS: {
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    for (MultiConvertCallBack listener : sListeners) {
                        if (listener != null) {
                            listener.onStartProcess(sFinishedProcesses.size() > 0 ? sFinishedProcesses.get(sFinishedProcesses.size() - 1) : null, process);
                        }
                    }
                    break;
                }
                case MSG_UI_ON_CANCEL_PROCESS: {
                    FFmpegProcess process = (FFmpegProcess) msg.obj;
                    onCancelFFmpegProcess(process);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Builds a convert intent from a caller's bundle. The bundle needs ARG_PROCESS_LIST and may
     * carry ARG_PARENT_CLASS, ARG_NOTIF_ICON_ID and ARG_BANNER_ID. It returns null for a null
     * context, and a null bundle gives an intent that handleIntent rejects as an invalid command
     * list.
     */
    public static Intent getStartConvertIntent(Context context, Bundle args) {
        if (context == null) {
            return null;
        }
        return new Intent(context, MultiConvertService.class)
                .setAction(ACTION_CONVERT)
                .putExtras(args == null ? new Bundle() : args);
    }

    /**
     * @param parent     - parent activity class kept with the service extras
     * @param notifIcon  - small icon of the progress and finish notifications
     * @param processses - processes to convert
     */
    public static Intent getStartConvertIntent(Context context, Class<?> parent, int notifIcon, FFmpegProcess... processses) {
        // Returns null for a null context. Otherwise handleIntent reads the processes back as a
        // Parcelable array and skips any entry that is null or has no positive duration.
        if (context == null) {
            return null;
        }
        return new Intent(context, MultiConvertService.class)
                .setAction(ACTION_CONVERT)
                .putExtra(ARG_PARENT_CLASS, parent)
                .putExtra(ARG_NOTIF_ICON_ID, notifIcon)
                .putExtra(ARG_PROCESS_LIST, processses);
    }

    /**
     * processId is the id that handleIntent gave the job: numbered from 1 in a new run, and
     * continuing after the last id when jobs are appended.
     */
    public static Intent getCancelProcessIntent(Context context, int processId) {
        if (context == null) {
            return null;
        }
        return new Intent(context, MultiConvertService.class)
                .setAction(ACTION_CANCEL_PROCESS)
                .putExtra(ARG_PROCESS_ID, processId);
    }

    /**
     * Cancels every pending job and the current one. When the service is idle, it only stops the
     * service.
     */
    public static Intent getCancelAllIntent(Context context) {
        if (context == null) {
            return null;
        }
        return new Intent(context, MultiConvertService.class)
                .setAction(ACTION_CANCEL_ALL);
    }

    /**
     * Adds the listener once, compared by identity. finish clears all listeners at the end of
     * every run, so callers need to register again for the next run.
     */
    public static void register(MultiConvertCallBack call) {
        if (!isRegistered(call)) {
            sListeners.add(call);
        }
    }

    /**
     * Removes by identity. It uses an explicit Iterator so that removal during the traversal does
     * not throw.
     */
    public static void unRegister(MultiConvertCallBack call) {
        for (Iterator<MultiConvertCallBack> iterator = sListeners.iterator(); iterator.hasNext(); ) {
            MultiConvertCallBack callback = iterator.next();
            if (callback == call) {
                iterator.remove();
            }
        }
    }

    public static boolean isRegistered(MultiConvertCallBack call) {
        for (MultiConvertCallBack callBack : sListeners) {
            if (callBack == call) return true;
        }
        return false;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * Reads from sBundle, which keeps the start intent extras even after the run ends. Returns
     * null before any convert intent has been handled.
     */
    public static Object getExtra(String key) {
        return sBundle == null ? null : sBundle.get(key);
    }

    /**
     * Returns the live static list rather than a copy. Its contents change when jobs are appended
     * and are cleared when a new run starts or onDestroy runs while idle.
     */
    public static List<FFmpegProcess> getProcessList() {
        return sAllProcesses;
    }

    public static void putExtra(String key, String value) {
        if (sBundle == null) {
            sBundle = new Bundle();
        }
        sBundle.putString(key, value);
    }

    /**
     * Read by playBeep when a run ends or is cancelled. It is static, so it applies to every later
     * run.
     */
    public static void setPlayBeepWhenFinished(boolean playBeepWhenFinished) {
        MultiConvertService.playBeepWhenFinished = playBeepWhenFinished;
    }

    /**
     * Resolves the launcher icon by resource name. On Android O and later it also arms the
     * 4-second checkForeground fallback.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mLauncherIconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkForegroundHandler.postDelayed(checkForeground, 4000);
        }
    }

    /**
     * Turns an ffmpeg status line into a progress message. Example: "frame=… time=00:01:30.00 …"
     * with totalDurationInMs 180000 gives 90000 ms, which is 50%. The lock keeps this from running
     * at the same time as the success, failure and cancel handling of the current job.
     */
    private void checkShellLine(String line) {
        synchronized (mLock) {
            if (line == null) {
                return;
            }

            // Lowercased and trimmed so that the frame= and size= prefixes match whatever case or
            // padding ffmpeg uses.
            line = line.toLowerCase().trim();

            if (line.startsWith("frame=") || line.startsWith("size=")) {
                // The lookbehind captures the digits, colons and dots that follow "time=", with
                // any leading spaces, and excludes the key itself.
                Pattern timePattern = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
                Matcher matcher = timePattern.matcher(line);
                if (matcher.find()) {
                    String time = matcher.group().trim();
                    double convertedInNum = getTimeInMillFromPattern(time);
                    // -1 comes from getTimeInMillFromPattern for fewer than three fields or a bad
                    // number, so such a line is ignored.
                    if (convertedInNum < 0) return;
                    double percent = 0;
                    if (sCurrentProcess != null) {
                        percent = (convertedInNum / sCurrentProcess.totalDurationInMs) * 100;
                        // Clamps overshoot. Example: a total of 60000 ms and time=00:01:00.50 give
                        // about 100.8%, so percent becomes 100 and time is replaced by the total,
                        // which keeps convertedTimeInMs from passing totalDurationInMs.
                        if (percent > 100) {
                            percent = 100;
                            time = Utils.formatTime("HH:mm:ss.SS", sCurrentProcess.totalDurationInMs);
                        }

                        if (percent < 0)
                            return;
                        // The final 100% update always passes. Any other update needs at least
                        // 1000 ms since the last one: at 500 ms it is dropped, at 1200 ms it is
                        // sent and the clock restarts.
                        long now = now();

                        // progress updates are throttled to one per second, except the final one
                        if (percent == 100 || (now - lastProgressNotification) >= 1000) {
                            lastProgressNotification = now;
                        } else {
                            return;
                        }

                        // Parsed again because time may have been replaced by the clamped total
                        // above.
                        sCurrentProcess.convertedTimeInMs = (int) getTimeInMillFromPattern(time);
                        FFmpegProcess process = FFmpegProcess.obtain(sCurrentProcess);
                        Message msg = Message.obtain();
                        msg.what = MSG_UI_UPDATE_PROGRESS;
                        msg.obj = process;
                        // Truncated to an int, so 49.9% is reported as 49.
                        msg.arg1 = (int) percent;
                        mUiHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Puts the service in the foreground with a "preparing" notification that uses the launcher
     * icon. On Android O and later, handleIntent calls it before any job work, and checkForeground
     * calls it as a fallback.
     */
    public void showPreparingNotification() {
        if (mNotifRemView == null) {
            mNotifRemView = new RemoteViews(getPackageName(), R.layout.fmc_notification_progress);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(HIGH_IMPORTANCE_CHANNEL_ID);
        }
        // A new builder is made unless the service is already in the foreground with one.
        // mInForeground stays false until startForeground below succeeds.
        if (!mInForeground || mNotifBuilder == null) {
            mNotifBuilder = new NotificationCompat.Builder(this, HIGH_IMPORTANCE_CHANNEL_ID)
                    .setContent(mNotifRemView)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(mLauncherIconId)
                    .setTicker(getString(R.string.fmc_converting))
                    .setOnlyAlertOnce(true);
            mInForeground = false;
        }
        mNotifRemView.setViewVisibility(R.id.progress_content, View.INVISIBLE);
        mNotifRemView.setViewVisibility(R.id.finishing_content, View.VISIBLE);
        mNotifRemView.setImageViewResource(R.id.small_icon_container, mLauncherIconId);
        mNotifRemView.setTextViewText(R.id.title, getString(R.string.fmc_converting));
        mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_preparing));
        // A failed startForeground is ignored. mInForeground stays false, so the next preparing or
        // progress call tries again.
        try {
            startForeground(NOTIFICATION_ID, mNotifBuilder.build());
            mInForeground = true;
        } catch (Throwable t) {
        }
    }

    /**
     * Shows the current job's percent in the ongoing notification. It does nothing when no run is
     * active, when the percent has not changed, or when the current job is no longer RUNNING.
     */
    private void showProgressNotification(int progress) {
        if (!sIsRunning) return;
        synchronized (mLock) {
            if (mCurrentProgress == progress || sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING)
                return;
            String processTitle = sCurrentProcess.processTitle;

            mCurrentProgress = progress;


            if (mNotifRemView == null) {
                mNotifRemView = new RemoteViews(getPackageName(), R.layout.fmc_notification_progress);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(HIGH_IMPORTANCE_CHANNEL_ID);
            }
            // The builder is kept while the service is in the foreground, so repeated progress
            // updates only change the RemoteViews contents.
            if (!mInForeground || mNotifBuilder == null) {
                mNotifBuilder = new NotificationCompat.Builder(this, HIGH_IMPORTANCE_CHANNEL_ID)
                        .setContent(mNotifRemView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setOnlyAlertOnce(true)
                        .setTicker(processTitle);
                mInForeground = false;
            }
            // Uses the icon passed as ARG_NOTIF_ICON_ID, which stays 0 if the caller gave none.
            mNotifBuilder.setSmallIcon(mNotifIconId);
            Intent resultIntent = new Intent(this, MultiConvertActivity.class);
            resultIntent.putExtra("fromNotification", true);

            // Tapping opens MultiConvertActivity with fromNotification set, and the parent stack
            // of that activity is placed beneath it.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MultiConvertActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE stops the receiver from altering the intent.
            PendingIntent notifIntent = stackBuilder.getPendingIntent(
                    NOTIFICATION_ID,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The layout holds both a progress area and a finishing area. Only the progress area
            // is shown while a job runs.
            mNotifRemView.setViewVisibility(R.id.progress_content, View.VISIBLE);
            mNotifRemView.setViewVisibility(R.id.finishing_content, View.INVISIBLE);

            mNotifBuilder.setContentIntent(notifIntent);
            mNotifBuilder.setOngoing(true);
            mNotifRemView.setTextViewText(R.id.timestamp,
                    DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            mNotifRemView.setTextViewText(R.id.timestamp2,
                    DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            mNotifRemView.setTextViewText(R.id.title, processTitle);
            mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_notif_summary_progress));
            mNotifRemView.setImageViewResource(R.id.small_icon_container, mLauncherIconId);
            mNotifRemView.setTextViewText(R.id.tv_convert_current, progress + "%");
            mNotifRemView.setProgressBar(R.id.progress_bar, 100, progress, false);
            mNotifRemView.setTextViewText(R.id.tv_convert_total, "100%");

            mNotifRemView.setTextViewText(R.id.process_title, processTitle);

            // The first notification to succeed goes through startForeground. Later ones only
            // update it through NotificationManager.notify on the same id.
            try {
                Notification notification = mNotifBuilder.build();
                if (!mInForeground) {
                    startForeground(NOTIFICATION_ID, notification);
                    mInForeground = true;
                } else {
                    getNotificationManager().notify(NOTIFICATION_ID, notification);
                }
                lastProgressNotification = now();
            } catch (Throwable t) {
            }
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private void initBeepManager() {
        if (mBeepMgr == null) {
            mBeepMgr = new BeepManager(this);
        }
    }

    /**
     * Does nothing when playBeepWhenFinished is false. Otherwise it creates the BeepManager on
     * first use and turns beep and vibration on before each play.
     */
    private void playBeep() {
        if (!playBeepWhenFinished) {
            return;
        }
        initBeepManager();
        mBeepMgr.setBeepEnabled(true);
        mBeepMgr.setVibrateEnabled(true);
        mBeepMgr.setReleaseWhenFinished(true);
        mBeepMgr.updatePrefs();
        mBeepMgr.playBeepSoundAndVibrate();
    }


    /**
     * Posts the summary notification on the default-importance channel after finish has left the
     * foreground. It auto-cancels, and tapping it opens ConvertReportActivity with every job of
     * the run. Any failure while building it is swallowed, so the run still ends without a
     * summary.
     */
    public void showEndNotification() {
        synchronized (mLock) {
            try {
                if (mNotifRemView == null) {
                    mNotifRemView = new RemoteViews(getPackageName(), R.layout.fmc_notification_progress);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(LOW_IMPORTANCE_CHANNEL_ID);
                }

                mNotifBuilder = new NotificationCompat.Builder(this, LOW_IMPORTANCE_CHANNEL_ID)
                        .setContent(mNotifRemView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setSmallIcon(mNotifIconId);

                // Entries of sAllProcesses are the same objects that were queued and run, so their
                // status fields hold the outcome of each job, whether finished, failed or
                // cancelled.
                List<FFmpegProcess> list = new ArrayList<>();
                for (FFmpegProcess p : sAllProcesses) {
                    list.add(p.clone());
                }

                Intent targetIntent = ConvertReportActivity.getIntent(
                        this,
                        list.toArray(new FFmpegProcess[0]),
                        (String) getExtra(ARG_BANNER_ID));

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(targetIntent);
                PendingIntent notifIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mNotifRemView.setViewVisibility(R.id.progress_content, View.INVISIBLE);
                mNotifRemView.setViewVisibility(R.id.finishing_content, View.VISIBLE);
                // Falls back to the icon that handleIntent stored in sBundle when resolving the
                // launcher icon in this instance gave 0.
                if (mLauncherIconId == 0) {
                    mLauncherIconId = sBundle.getInt(ARG_LAUNCHER_ICON);
                }
                mNotifRemView.setImageViewResource(R.id.small_icon_container, mLauncherIconId);
                mNotifRemView.setTextViewText(R.id.title, getString(R.string.fmc_multi_notif_title_finished));
                mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_multi_notif_summary_msg));
                mNotifRemView.setTextViewText(R.id.timestamp,
                        DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                mNotifRemView.setTextViewText(R.id.timestamp2,
                        DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                mNotifBuilder.setTicker(getString(R.string.fmc_multi_notif_ticker_finished));
                mNotifBuilder.setContentIntent(notifIntent);
                mNotifBuilder.setAutoCancel(true);
                getNotificationManager().notify(NOTIFICATION_ID, mNotifBuilder.build());
            } catch (Throwable t) {
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channel_id) {
        NotificationManager manager = getNotificationManager();
        if (manager.getNotificationChannel(channel_id) == null) {
            boolean highImportance = HIGH_IMPORTANCE_CHANNEL_ID.equals(channel_id);
            // The user-visible name of the channel.
            CharSequence name =
                    highImportance
                            ? getString(R.string.fmc_main_channel_name)
                            : getString(R.string.fmc_secondary_channel_name);


            NotificationChannel notChannel = new NotificationChannel(
                    channel_id,
                    name,
                    highImportance ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
            );
            notChannel.enableLights(false);
            notChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(notChannel);
        }
    }

    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Converts "H:M:S.s" to milliseconds. Example: "01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5
     * s, which is 3723500 ms. Null becomes the empty string, and that, like any value with fewer
     * than three fields or a non-numeric part, returns -1.
     */
    private double getTimeInMillFromPattern(String time) {
        time = time == null ? "" : time;
        String[] t = time.split(":");
        if (t.length < 3) return -1;
        double h = 0;
        double m = 0;
        double s = 0;
        try {
            h = Double.parseDouble(t[0]) * 60 * 60;
            m = Double.parseDouble(t[1]) * 60;
            s = Double.parseDouble(t[2]);
        } catch (NumberFormatException ex) {
            return -1;
        }
        return (h + m + s) * 1000;
    }

    /**
     * Called from processComplete with exit value 0. It records the job as SUCCESS with full
     * converted time and drops any queued progress updates. It then posts
     * MSG_UI_ON_FINISH_PROCESS, which reports the job and starts the next one or ends the run.
     */
    private void onSuccessCurrentProcess() {
        synchronized (mLock) {
            if (mCancelAll) {
                return;
            }
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING) {
                return;
            }

            sCurrentProcess.status = FFmpegProcess.Status.SUCCESS;
            sCurrentProcess.convertedTimeInMs = sCurrentProcess.totalDurationInMs;
            mUiHandler.removeMessages(MSG_UI_UPDATE_PROGRESS);
            Utils.notifySystem(this, sCurrentProcess.outPath);
            FFmpegProcess process = FFmpegProcess.obtain(sCurrentProcess);
            process.status = FFmpegProcess.Status.SUCCESS;
            sFinishedProcesses.add(process);
            Message msg = Message.obtain();
            msg.obj = process;
            msg.what = MSG_UI_ON_FINISH_PROCESS;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Records the job as NO_LEFT_SPACE_ERROR or FAIL and deletes its partial output. It then posts
     * the same finish message as a success, so the queue moves on to the next job.
     */
    private void onFailedCurrentProcess() {
        if (mCancelAll) {
            return;
        }
        synchronized (mLock) {
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING) {
                return;
            }
            if (mNoSpaceLeftError) {
                sCurrentProcess.status = FFmpegProcess.Status.NO_LEFT_SPACE_ERROR;
            } else {
                sCurrentProcess.status = FFmpegProcess.Status.FAIL;
            }
            FileUtils.deleteFile(sCurrentProcess.outPath);
            FFmpegProcess copy = FFmpegProcess.obtain(sCurrentProcess);
            if (mNoSpaceLeftError) {
                copy.status = FFmpegProcess.Status.NO_LEFT_SPACE_ERROR;
            } else {
                copy.status = FFmpegProcess.Status.FAIL;
            }
            sFinishedProcesses.add(copy);
            mUiHandler.removeMessages(MSG_UI_UPDATE_PROGRESS);

            Message msg = mUiHandler.obtainMessage();
            msg.what = MSG_UI_ON_FINISH_PROCESS;
            msg.obj = copy;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so the
     * throw means alive. A null process counts as not alive.
     */
    private boolean isAlive(Process p) {
        if (p == null) {
            return false;
        }
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Ends a run. It quits the worker Looper and kills any ffmpeg process, waits up to 300 ms for
     * the worker thread, and releases the wake lock. It leaves the foreground, posts the summary,
     * calls onEnd, clears the listeners and queues, and stops the service. sAllProcesses is kept
     * for getProcessList and the report.
     */
    private void finish(Exception e) {
        synchronized (mLock) {
            if (mBackgroundHandler != null) {
                if (sPendingProcesses != null) {
                    sPendingProcesses.clear();
                }
                if (isAlive(mProcess)) {
                    mProcess.destroy();
                }
                mProcess = null;
                Looper l = mBackgroundHandler.getLooper();
                if (l != null) {
                    l.quit();
                }
            }
            if (mWorkerThread != null) {
                try {
                    mWorkerThread.join(300);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            sIsRunning = false;
            unlockCPU();
            checkForegroundHandler.removeCallbacks(checkForeground);
            // Removing the ongoing notification here clears the way for showEndNotification to
            // post the summary on the same id as a dismissible notification.
            stopForeground(true);
            mInForeground = false;
            showEndNotification();

            for (MultiConvertCallBack call : sListeners) {
                // Each listener gets its own copy of the list, so a listener that changes its list
                // does not affect the others.
                List<FFmpegProcess> list = new ArrayList<>(sAllProcesses);
                if (call != null) {
                    call.onEnd(e, list);
                }
            }
            sIsRunning = false;
            mInForeground = false;
            mBackgroundHandler = null;
            mWorkerThread = null;
            sListeners.clear();
            sPendingProcesses.clear();
            sFinishedProcesses.clear();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (!sIsRunning) {
            sIsRunning = false;
            mInForeground = false;
            mBackgroundHandler = null;
            mWorkerThread = null;
            sListeners.clear();
            sPendingProcesses.clear();
            sAllProcesses.clear();
            sFinishedProcesses.clear();
            sCurrentProcess = null;
            return;
        }
        mUiHandler.removeMessages(MSG_UI_UPDATE_PROGRESS);
        mUiHandler.removeMessages(MSG_UI_ON_START_PROCESS);
        mUiHandler.removeMessages(MSG_UI_ON_FINISH_PROCESS);
        mUiHandler.removeMessages(MSG_UI_ON_CANCEL_PROCESS);

        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeMessages(MSG_BACKGROUND_START_NEXT);
        }
        for (Iterator<FFmpegProcess> iterator = sPendingProcesses.iterator(); iterator.hasNext(); ) {
            FFmpegProcess process = iterator.next();
            if (process == null) {
                continue;
            }
            process.status = FFmpegProcess.Status.CANCEL;
            iterator.remove();
            sFinishedProcesses.add(process);
            onCancelFFmpegProcess(process);
        }
        cancelCurrentProcess();
    }

    /**
     * Queues MSG_UI_END with ERROR_PREPARING_FFMPEG. It is used when the worker could not create
     * BackgroundHandler.
     */
    private void onFailedPreparingConvertProcess() {
        synchronized (mLock) {
            Message msg = Message.obtain();
            msg.obj = new RuntimeException(ERROR_PREPARING_FFMPEG);
            msg.what = MSG_UI_END;
            mUiHandler.sendMessage(msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Dispatches on the intent action. On Android O and later, it first puts the service in the
     * foreground, because a service started as a foreground service must call startForeground soon
     * after starting.
     */
    private void handleIntent(Intent intent) {
        if (mLauncherIconId == 0) {
            mLauncherIconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mInForeground) {
            showPreparingNotification();
        }
        synchronized (mLock) {
            // A null intent only stops the service when no run is active.
            if (intent == null) {
                if (!sIsRunning) {
                    unlockCPU();
                    checkForegroundHandler.removeCallbacks(checkForeground);
                    stopForeground(true);
                    mInForeground = false;
                    stopSelf();
                }
                return;
            }
            if (sBundle == null) {
                sBundle = new Bundle();
            }
            String action = intent.getAction();
            // Starts a new run when idle, or appends jobs to the active run. When appending, the
            // extras of the new intent are not merged into sBundle.
            if (ACTION_CONVERT.equals(action)) {
                int currTotalCount = 0;
                int nextId = 0;
                Parcelable[] parcelables = intent.getParcelableArrayExtra(ARG_PROCESS_LIST);
                // Without jobs, an idle service ends at once with ERROR_INVALID_COMMANDS_MSG. A
                // running one only shows a toast and keeps its queue.
                if (parcelables == null || parcelables.length == 0) {
                    if (!sIsRunning) {
                        Message msg = Message.obtain();
                        msg.what = MSG_UI_END;
                        msg.obj = new IllegalArgumentException(ERROR_INVALID_COMMANDS_MSG);
                        mUiHandler.sendMessage(msg);
                    } else {
                        showToast(getString(R.string.fmc_multi_error_adding_new_processes));
                    }
                    return;
                }
                if (sBundle == null) {
                    sBundle = new Bundle();
                }
                // Appended ids continue after the last job's id. Example: if the last id is 4, the
                // new jobs get 5, 6 and so on.
                if (sIsRunning) {
                    int sizeTotal = sAllProcesses.size();
                    if (sizeTotal > 0) {
                        nextId = sAllProcesses.get(sizeTotal - 1).id;
                    } else {
                        nextId = 0;
                    }
                    nextId += 1;
                } else {
                    // A new run starts from the intent extras, with empty queues and ids from 1.
                    sBundle.putAll(intent.getExtras());

                    sAllProcesses.clear();
                    sPendingProcesses.clear();
                    sFinishedProcesses.clear();
                    nextId = 1;
                }
                currTotalCount = sAllProcesses.size();

                for (int i = 0; i < parcelables.length; i++) {
                    try {
                        FFmpegProcess p = (FFmpegProcess) parcelables[i];
                        // Jobs without a positive duration are skipped before they take an id,
                        // since checkShellLine divides by totalDurationInMs.
                        if (p == null || p.totalDurationInMs <= 0) continue;

                        p.id = nextId++;
                        p.status = FFmpegProcess.Status.PENDING;
                        p.convertedTimeInMs = 0;

                        // The cap counts every job of the run. Example: with 8 jobs and 5 more
                        // arriving, 2 are added and then the toast stops the loop.
                        if (sAllProcesses.size() == MAX_PROCESSES) {
                            showToast(getString(R.string.fmc_multi_max_processing_msg, MAX_PROCESSES));
                            break;
                        }

                        sAllProcesses.add(p);
                        sPendingProcesses.add(p);
                    } catch (ClassCastException ex) {
                        continue;
                    }
                }
                // Only empty when a new run accepted no job. While appending, earlier jobs keep
                // the list non-empty, and listeners get an empty sublist instead.
                if (sAllProcesses.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.what = MSG_UI_END;
                    msg.obj = new IllegalArgumentException(ERROR_INVALID_COMMANDS_MSG);
                    mUiHandler.sendMessage(msg);

                    return;
                }
                // The parent class and notification icon are read only once per service instance,
                // from the first convert intent that carries them.
                if (mLauncherIconId == 0) {
                    mLauncherIconId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
                    sBundle.putInt(ARG_LAUNCHER_ICON, mLauncherIconId);
                }
                if (mParentClass == null) {
                    mParentClass = (Class<?>) intent.getSerializableExtra(ARG_PARENT_CLASS);
                    sBundle.putSerializable(ARG_PARENT_CLASS, mParentClass);
                }
                if (mNotifIconId == 0) {
                    mNotifIconId = intent.getIntExtra(ARG_NOTIF_ICON_ID, 0);
                    sBundle.putInt(ARG_NOTIF_ICON_ID, mNotifIconId);
                }
                // A new run starts converting. While running, only listeners hear about the
                // appended jobs, because BackgroundHandler picks them up from sPendingProcesses.
                if (!sIsRunning) {
                    sCurrentProcess = null;
                    startConvert();
                } else {
                    for (MultiConvertCallBack listener : sListeners) {
                        if (listener != null) {
                            listener.onNewListAdded(sAllProcesses.subList(currTotalCount, sAllProcesses.size()));
                        }
                    }
                }
            } else if (ACTION_CANCEL_PROCESS.equals(action)) {
                // Cancelling while idle only stops the service. A pending cancel-all or a missing
                // id makes the request a no-op.
                if (!sIsRunning) {
                    unlockCPU();
                    checkForegroundHandler.removeCallbacks(checkForeground);
                    stopForeground(true);
                    mInForeground = false;
                    stopSelf();
                    return;
                }
                if (mCancelAll) {
                    return;
                }
                int id = intent.getIntExtra(ARG_PROCESS_ID, -1);
                if (id == -1) {
                    return;
                }
                if (sCurrentProcess != null && sCurrentProcess.id == id) {
                    // A job at 100%, or one whose finish message is already queued, is treated as
                    // done and is not cancelled.
                    if (mCurrentProgress == 100 || mUiHandler.hasMessages(MSG_UI_ON_FINISH_PROCESS)) {
                        return;
                    }
                    mUiHandler.removeMessages(MSG_UI_UPDATE_PROGRESS);

                    cancelCurrentProcess();
                } else {
                    // A pending job is marked CANCEL, moved to the finished list and reported. The
                    // loop stops at the first matching id.
                    for (Iterator<FFmpegProcess> iterator = sPendingProcesses.iterator(); iterator.hasNext(); ) {
                        FFmpegProcess process = iterator.next();
                        if (process == null) {
                            continue;
                        }

                        if (process.id == id) {
                            process.status = FFmpegProcess.Status.CANCEL;
                            iterator.remove();
                            sFinishedProcesses.add(process);
                            onCancelFFmpegProcess(process);
                            break;
                        }
                    }
                }
            } else if (ACTION_CANCEL_ALL.equals(action)) {
                // The flag is set first so that shell callbacks and BackgroundHandler ignore
                // further events while the queues are emptied.
                mCancelAll = true;
                if (!sIsRunning) {
                    unlockCPU();
                    checkForegroundHandler.removeCallbacks(checkForeground);
                    stopForeground(true);
                    mInForeground = false;
                    stopSelf();
                    return;
                }
                if (mBackgroundHandler != null) {
                    mBackgroundHandler.removeMessages(MSG_BACKGROUND_START_NEXT);
                }
                // Drops queued job events so that none reaches listeners after the cancellations.
                mUiHandler.removeMessages(MSG_UI_UPDATE_PROGRESS);
                mUiHandler.removeMessages(MSG_UI_ON_START_PROCESS);
                mUiHandler.removeMessages(MSG_UI_ON_CANCEL_PROCESS);
                mUiHandler.removeMessages(MSG_UI_ON_FINISH_PROCESS);

                for (Iterator<FFmpegProcess> iterator = sPendingProcesses.iterator(); iterator.hasNext(); ) {
                    FFmpegProcess process = iterator.next();
                    if (process == null) {
                        continue;
                    }
                    process.status = FFmpegProcess.Status.CANCEL;
                    iterator.remove();
                    sFinishedProcesses.add(process);
                    onCancelFFmpegProcess(process);
                }

                // cancelCurrentProcess ends the run only for a running process. Between processes
                // the start and finish messages removed above would have ended it.
                if (!cancelCurrentProcess() && !mUiHandler.hasMessages(MSG_UI_END)) {
                    playBeep();
                    mUiHandler.sendEmptyMessageDelayed(MSG_UI_END, 200);
                }
            } else if (!sIsRunning) {
                unlockCPU();
                checkForegroundHandler.removeCallbacks(checkForeground);
                stopForeground(true);
                mInForeground = false;
                stopSelf();
            }
        }
    }

    /**
     * Uses the application context, and centers the toast on screen.
     */
    private void showToast(String msgString) {
        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Clears the progress throttle. On the main looper it calls the listeners directly. From other
     * threads it posts MSG_UI_ON_FINISH_PROCESS, which mUiHandler also treats as the signal to
     * start the next job or end the run.
     */
    private void onFinishFfmpegProcess(FFmpegProcess process) {
        lastProgressNotification = -1;
        if (Looper.myLooper() == mUiHandler.getLooper()) {
            for (MultiConvertCallBack listener : sListeners) {
                if (listener != null) {
                    listener.onFinishProcess(process);
                }
            }
        } else {
            Message msg = Message.obtain();
            msg.what = MSG_UI_ON_FINISH_PROCESS;
            msg.obj = process;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * From another thread the cancel event is put at the front of the queue, so listeners see it
     * before any progress or finish message already queued.
     */
    private void onCancelFFmpegProcess(FFmpegProcess process) {
        if (Looper.myLooper() == mUiHandler.getLooper()) {
            for (MultiConvertCallBack listener : sListeners) {
                if (listener != null) {
                    listener.onCancelProcess(process);
                }
            }
        } else {
            Message msg = Message.obtain();
            msg.what = MSG_UI_ON_CANCEL_PROCESS;
            msg.obj = process;
            mUiHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * Makes sure the output file's parent directory exists. It returns false for an empty path or
     * a bare file name with no parent. The last exists check covers a directory made by someone
     * else between the first check and mkdirs.
     */
    private boolean checkExistingOutDir(String outPath) {
        if (TextUtils.isEmpty(outPath)) {
            return false;
        }
        File outDir = new File(outPath).getParentFile();
        if (outDir != null) {
            if ((outDir.exists() && outDir.isDirectory()) || outDir.mkdirs() || outDir.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks the calling main thread until the worker has prepared FmpegMgr, then sends onStart
     * and queues the first job. If no BackgroundHandler was created, it ends the run with the
     * preparing error instead.
     */
    private void startConvert() {
        // The wake lock is taken before any work, and finish releases it.
        lockCPU();
        sIsRunning = true;
        mCancelAll = false;
        preparingFmpegLocked = true;
        mWorkerThread = new Thread(mConvertRunnable);
        mWorkerThread.start();
        synchronized (mLock) {
            // The loop re-checks the flag after every wake-up, including an interrupted wait, so
            // it only exits once the worker has cleared it.
            while (preparingFmpegLocked) {
                try {
                    mLock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
        for (MultiConvertCallBack listener : sListeners) {
            if (listener != null) {
                listener.onStart(sAllProcesses);
            }
        }
        if (mBackgroundHandler != null) {
            mBackgroundHandler.sendEmptyMessage(MSG_BACKGROUND_START_NEXT);
        } else {
            onFailedPreparingConvertProcess();
        }
    }


    /**
     * Runs on the worker Looper and starts one job per MSG_BACKGROUND_START_NEXT, holding mLock
     * while it picks the job and checks its output directory.
     */
    private class BackgroundHandler extends Handler {

        private BackgroundHandler(Looper l) {
            super(l);
        }

        public void handleMessage(Message msg) {
            if (msg.what == MSG_BACKGROUND_START_NEXT) {
                synchronized (mLock) {
                    // wait until the UI thread has handled all pending process messages
                    while (mUiHandler.hasMessages(MSG_UI_ON_CANCEL_PROCESS)
                            || mUiHandler.hasMessages(MSG_UI_UPDATE_PROGRESS)
                            || mUiHandler.hasMessages(MSG_UI_ON_START_PROCESS)
                            || mUiHandler.hasMessages(MSG_UI_ON_FINISH_PROCESS)) {
                    }
                    // After a cancel-all, nothing more is started. The cancel path ends the run
                    // instead.
                    if (mCancelAll) {
                        return;
                    }
                    // An empty queue means every job has finished, so the run ends with a beep.
                    sCurrentProcess = getNextPendingProcess();

                    if (sCurrentProcess == null) {
                        playBeep();
                        mUiHandler.sendEmptyMessage(MSG_UI_END);
                        return;
                    }
                    // Missing storage permission ends the whole run with an IOException. The end
                    // message is put at the front so that it runs before any other queued event.
                    if (!PermissionUtils.hasStoragePermission(MultiConvertService.this)) {
                        removeMessages(MSG_BACKGROUND_START_NEXT);
                        Message endMsg = Message.obtain();
                        endMsg.obj = new IOException(ERROR_STORAGE_PERMISSIONS_NOT_GRANTED_MSG);
                        endMsg.what = MSG_UI_END;
                        mUiHandler.sendMessageAtFrontOfQueue(endMsg);
                        return;
                    }
                    // Per-job state is reset before the job is marked RUNNING.
                    mCurrentProgress = -1;
                    mNoSpaceLeftError = false;
                    try {
                        sCurrentProcess.status = FFmpegProcess.Status.RUNNING;

                        // When the output directory cannot be created, the job fails through
                        // onFailedCurrentProcess, which moves the queue on to the next job.
                        if (!checkExistingOutDir(sCurrentProcess.outPath)) {
                            onFailedCurrentProcess();
                            return;
                        }
                    } catch (NullPointerException ex) {
                        return;
                    }
                    // The command runs as a separate message, after this handler returns and
                    // releases mLock, so the shell callbacks and cancels can take the lock
                    // meanwhile. The status is checked again because a cancel may have arrived in
                    // between.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING) {
                                    return;
                                }
                                mFmpegMgr.runFmpegCommand(sCurrentProcess.command, mShellCallback);
                            } catch (Throwable t) {
                                if (isAlive(mProcess)) {
                                    cancelCurrentProcess();
                                } else {
                                    onFailedCurrentProcess();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the ffmpeg process events. Each method ignores events unless the current job is
     * RUNNING and no cancel-all is pending, so a killed or finished job's late output and exit
     * code have no effect.
     */
    private ShellCallback mShellCallback = new ShellCallback() {

        @Override
        public void onStartProcess(Process process) {
            lastProgressNotification = -1;

            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING) {
                return;
            }
            if (mCancelAll) {
                return;
            }
            mProcess = process;
            FFmpegProcess copy = FFmpegProcess.obtain(sCurrentProcess);
            Message msg = Message.obtain();
            msg.what = MSG_UI_ON_START_PROCESS;
            msg.obj = copy;
            mUiHandler.sendMessage(msg);
        }

        @Override
        public void shellOut(String shellLine) {
            FMCLogger.i("FFmpegShell", shellLine);
            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING) {
                return;
            }
            if (mCancelAll) {
                return;
            }
            if (TextUtils.isEmpty(shellLine) || TextUtils.isEmpty(shellLine.trim())) {
                return;
            }
            if (shellLine.toLowerCase().contains(NO_SPACE_ERROR)) {
                mNoSpaceLeftError = true;
            }
            checkShellLine(shellLine);
        }

        @Override
        public void processComplete(int exitValue) {
            lastProgressNotification = -1;

            if (sCurrentProcess == null || sCurrentProcess.status != FFmpegProcess.Status.RUNNING) {
                return;
            }
            if (mCancelAll) {
                return;
            }
            if (exitValue == PROCESS_SUCCESS) {
                onSuccessCurrentProcess();
            } else {
                onFailedCurrentProcess();
            }
        }
    };

    /**
     * Takes jobs from the head of the queue, so they run in the order they were added. Null
     * entries are removed and skipped, and null is returned once the queue is empty.
     */
    private FFmpegProcess getNextPendingProcess() {
        synchronized (mLock) {
            FFmpegProcess process;
            while (true) {
                if (sPendingProcesses.isEmpty()) {
                    return null;
                }
                process = sPendingProcesses.remove(0);
                if (process == null) {
                    continue;
                }
                break;
            }
            return process;
        }
    }

    /**
     * This only acts on a RUNNING current process. Setting CANCEL and nulling sCurrentProcess
     * before destroying ffmpeg makes the shell callbacks drop the output and processComplete of
     * the killed process, because they require a RUNNING current process. destroy() is repeated
     * until exitValue() stops throwing. The partial output is then deleted. Returns whether a
     * process was cancelled, and so whether the next start or the end is scheduled.
     */
    private boolean cancelCurrentProcess() {
        synchronized (mLock) {
            if (sCurrentProcess == null) {
                return false;
            }
            if (sCurrentProcess.status != FFmpegProcess.Status.RUNNING) {
                return false;
            }
            sCurrentProcess.status = FFmpegProcess.Status.CANCEL;

            if (mBackgroundHandler != null) {
                mBackgroundHandler.removeMessages(MSG_BACKGROUND_START_NEXT);
            }

            mUiHandler.removeMessages(MSG_UI_UPDATE_PROGRESS);
            mUiHandler.removeMessages(MSG_UI_ON_START_PROCESS);
            mUiHandler.removeMessages(MSG_UI_ON_FINISH_PROCESS);
            FFmpegProcess copy = FFmpegProcess.obtain(sCurrentProcess);
            copy.status = FFmpegProcess.Status.CANCEL;
            sCurrentProcess = null;
            sFinishedProcesses.add(copy);
            while (isAlive(mProcess)) {
                mProcess.destroy();
            }
            mProcess = null;
            FileUtils.deleteFile(copy.outPath);
            onCancelFFmpegProcess(copy);
        }
        // Schedules the next step 200 ms later: the next pending job, or, when no worker handler
        // exists or the queue is empty, a beep and the end of the run.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeMessages(MSG_BACKGROUND_START_NEXT);
        }
        sCurrentProcess = null;
        if (mBackgroundHandler == null || sPendingProcesses.isEmpty()) {
            playBeep();
            mUiHandler.sendEmptyMessageDelayed(MSG_UI_END, 200);
        } else {
            mBackgroundHandler.sendEmptyMessageDelayed(MSG_BACKGROUND_START_NEXT, 200);
        }
        return true;
    }

    /**
     * Partial wake lock that keeps the CPU running with the screen off while jobs convert.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Does nothing while a lock is already held, so a second startConvert does not stack locks.
     */
    private void lockCPU() {
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock: MultiConvertService");
        wakeLock.acquire();
    }

    /**
     * Releases and drops the lock. unlockCPU is called from finish and from every stop path, and
     * does nothing when no lock is held.
     */
    private void unlockCPU() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
