/*
 * Shows and controls a batch of FFmpeg conversions run by MultiConvertService, then leads to a
 * report screen once the batch ends. getStartIntent packs the processes, ad unit ids and a parent
 * class into extras. onCreate builds the views and adapter, and handleIntent registers
 * mConvertCallBack with the service and forwards those extras to start it. The service's callbacks
 * then drive the process list, the overall progress bar and the height of the top area. onEnd
 * either leaves the screen or opens ConvertReportActivity, with an interstitial first when one is
 * loaded and the screen is visible. Ad ids are also written into the service's extras, so a later
 * intent that lacks them can still find them while the service runs.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.adapter.FFmpegProcessesAdapter;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.fmpegmediaconverter.util.AdHelper;
import com.galvolix.fmpegmediaconverter.util.DebouncingOnClickListener;
import com.galvolix.fmpegmediaconverter.util.DensityUtils;
import com.galvolix.fmpegmediaconverter.util.Utils;
import com.galvolix.inappbillingadfree.InAppBillingManager;
import com.galvolix.inappbillingadfree.PurchaseExecutor;
import com.galvolix.inappbillingadfree.RemoveAdView;
import com.galvolix.inappbillingadfree.event.InAppBillingAdFreePrefUpdate;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiConvertActivity extends FMCToolBarActivity {


    /**
     * Throws IllegalArgumentException when context or the process array is null; an empty array
     * passes both checks. parentClass and the ad ids may be null: goToMainScreenAndFinish then
     * falls back to the launcher, and the ad initializers skip loading.
     */
    public static Intent getStartIntent(Context context, Class<?> parentClass,
                                        @DrawableRes int notifIcon,
                                        String bannerAdId,
                                        String interstitialAdId,
                                        FFmpegProcess... processList) {
        if (context == null) {
            throw new IllegalArgumentException("MultiConvertActivity:context=null");
        }
        if (processList == null) {
            throw new IllegalArgumentException("MultiConvertActivity:processes=null");
        }
        return new Intent(context, MultiConvertActivity.class)
                .putExtra("ARG_MULTI_PROCESS_LIST", processList)
                .putExtra("ARG_MULTI_PARENT_CLASS", parentClass)
                .putExtra("ARG_BANNER_ID", bannerAdId)
                .putExtra("ARG_INTERSTITIAL_ID", interstitialAdId)
                .putExtra("ARG_MULTI_NOTIF_ICON_ID", notifIcon);
    }


    /**
     * Flattens the builder with getAsArray and delegates. Only the builder is checked here; the
     * context check happens in the overload above.
     */
    public static Intent getStartIntent(Context context, Class<?> parentClass,
                                        @DrawableRes int notifIcon,
                                        String bannerAdId,
                                        String interstitialAdId,
                                        ProcessBuilder processBuilder) {
        if (processBuilder == null) {
            throw new IllegalArgumentException("MultiConvertActivity:processBuilder=null");
        }
        return getStartIntent(context, parentClass, notifIcon, bannerAdId, interstitialAdId, processBuilder.getAsArray());
    }

    private static final String TAG = "MultiConvertActivity";

    private static final int NO_AD_TOP_EXTRA_HEIGHT_DP = 20;

    final Handler mHandler = new Handler();

    private ProgressBar mStartingProgressBar, mMultiOngoingProcessProgress;

    private AppCompatTextView mMultiRunningProcessTitle, mMultiCurrentPercent;

    private Button mMultiBtnTopCancel;
    private LinearLayout mMultiProgressContent;
    private AdView mAdBanner;
    private InterstitialAd mInterstitialAd;
    private FFmpegProcessesAdapter mAdapter;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so acquire and release each change the window
     * flags once per transition.
     */
    private boolean mKeepScreenOn;
    private FrameLayout bannerParent;
    /**
     * Set only when initAdBanner creates a banner, and forwarded to ConvertReportActivity; it
     * stays null when no banner was ever built.
     */
    private String adBannerUnitId;
    /**
     * True between onStop and onStart. onEnd reads it so the interstitial is not shown while this
     * screen is hidden; in that case the report opens directly.
     */
    private boolean mStopped = false;
    private RemoveAdView removeAdView;
    /**
     * Row actions from the adapter. Each one ignores a null process. Cancel is sent as a service
     * intent carrying the process id, not as a direct call.
     */
    private FFmpegProcessesAdapter.FfmpegProcessCalback mFFmpegProcessActionListner = new FFmpegProcessesAdapter.FfmpegProcessCalback() {
        @Override
        public void onPlay(FFmpegProcess process) {
            if (process != null) {
                play(process.outPath);
            }

        }

        @Override
        public void onShare(FFmpegProcess process) {
            if (process != null) {
                share(process.outPath);
            }
        }

        @Override
        public void onCancel(FFmpegProcess process) {
            if (process != null) {
                ContextCompat.startForegroundService(
                        MultiConvertActivity.this,
                        MultiConvertService.getCancelProcessIntent(MultiConvertActivity.this,
                                process.id));
            }
        }
    };
    /**
     * Progress events pushed by the service after register; each mutating step checks mAdapter
     * except onEnd, which relies on onCreate having set it before handleIntent registers.
     */
    private MultiConvertService.MultiConvertCallBack mConvertCallBack = new MultiConvertService.MultiConvertCallBack() {
        @Override
        public void onStart(List<FFmpegProcess> processList) {
            supportInvalidateOptionsMenu();
            if (mAdapter != null) {
                mAdapter.changeList(processList);
                adjustTopViewDimens();
                adjustBannerContainer();
            }

        }

        @Override
        public void onNewListAdded(List<FFmpegProcess> processes) {
            supportInvalidateOptionsMenu();
            if (mAdapter != null) {
                mAdapter.appendList(processes);
                adjustTopViewDimens();
                adjustBannerContainer();
            }
        }

        // The first real progress event hides the starting spinner and reveals the progress block.
        // Both the finished row and the new row are refreshed, so their statuses change together.
        @Override
        public void onStartProcess(FFmpegProcess justFinished, FFmpegProcess beginning) {
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            updateOverallProgress(beginning);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);

            if (mAdapter != null && !mAdapter.isEmpty()) {
                mAdapter.updateProcess(justFinished);
                mAdapter.updateProcess(beginning);
            }
        }

        @Override
        public void updateProgress(FFmpegProcess fFmpegProcess, int progress) {
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            updateOverallProgress(fFmpegProcess);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancelProcess(FFmpegProcess fFmpegProcess) {
            if (mAdapter != null) {
                mAdapter.updateProcess(fFmpegProcess);
            }
        }

        @Override
        public void onFinishProcess(FFmpegProcess fFmpegProcess) {
            updateOverallProgress(fFmpegProcess);
            adjustTopViewDimens();
            mMultiProgressContent.setVisibility(View.VISIBLE);

            if (mAdapter != null) {
                mAdapter.updateProcess(fFmpegProcess);
            }
        }

        // changeList runs first so that getCount and the success scan below see the final list. On
        // other errors, or when no process succeeded, the screen stays open showing per-row
        // statuses, and the menu reads done.
        @Override
        public void onEnd(Exception e, final List<FFmpegProcess> allProcesses) {
            mAdapter.changeList(allProcesses);
            supportInvalidateOptionsMenu();

            mStartingProgressBar.setVisibility(View.INVISIBLE);
            mMultiProgressContent.setVisibility(View.INVISIBLE);
            adjustTopViewDimens();
            if (mAdapter.getCount() > 0) {
                // updateOverallProgress(null) shows 0% and re-enables the cancel button, which is
                // why the disable on the next statement must come after it.
                updateOverallProgress(null);

            }
            mMultiBtnTopCancel.setEnabled(false);

            // Leaves only when the service reported this exact message and has already stopped;
            // any other exception keeps the screen open.
            if (e != null && "Invalid command list".equals(e.getMessage())
                    && !MultiConvertService.isRunning()) {
                if (!isTaskRoot()) {
                    Toast.makeText(MultiConvertActivity.this.getApplicationContext(), getString(R.string.fmc_invalid_command), Toast.LENGTH_LONG).show();
                }
                goToMainScreenAndFinish();
                return;
            }

            if (e == null && mAdapter != null) {

                // Show the report once at least one process succeeded
                int count = mAdapter.getCount();
                // Stops at the first SUCCESS item thanks to the break, so the report is opened at
                // most once even when several processes succeeded.
                for (int idx = 0; idx < count; idx++) {
                    FFmpegProcess proc = mAdapter.getItem(idx);
                    if (proc != null && proc.status == FFmpegProcess.Status.SUCCESS) {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()
                                && !mStopped) {

                            // The report is started from onAdClosed, so it appears only after the
                            // user dismisses the ad. finish then removes this screen from the back
                            // stack.
                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    Intent intent = ConvertReportActivity.getIntent(MultiConvertActivity.this,
                                            allProcesses.toArray(new FFmpegProcess[0]), adBannerUnitId);
                                    startActivity(intent);
                                    MultiConvertActivity.this.finish();
                                }
                            });
                            mInterstitialAd.show();
                        } else {
                            Intent intent = ConvertReportActivity.getIntent(MultiConvertActivity.this,
                                    allProcesses.toArray(new FFmpegProcess[0]), adBannerUnitId);
                            startActivity(intent);
                            MultiConvertActivity.this.finish();
                        }
                        break;
                    }

                }
            }
        }
    };


    /**
     * Turns one process's converted time into a percent, for example 45000 of 120000 ms gives
     * 0.375 * 100 = 37.5, cast to 37. A null process or a zero or negative duration gives 0 and
     * avoids dividing by zero. A null process keeps the previous title.
     */
    private void updateOverallProgress(FFmpegProcess p) {
        int progress = 0;
        if (p != null && p.totalDurationInMs > 0) {
            progress = (int) (((float) p.convertedTimeInMs / p.totalDurationInMs) * 100f);
        }
        if (p != null) {
            mMultiRunningProcessTitle.setText(p.processTitle);
        }

        mMultiOngoingProcessProgress.setProgress(progress);
        // Reads the value back from the bar rather than using progress, so the text matches the
        // bar after it clamps to its range.
        mMultiCurrentPercent.setText(String.format(Locale.getDefault(), "%d%%", mMultiOngoingProcessProgress.getProgress()));
        // The cancel button is enabled below 100%, including the 0% set for a null process.
        mMultiBtnTopCancel.setEnabled(progress < 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before adjustTopViewDimens and handleIntent, which use the view
        // fields. adjustTopViewDimens runs here while mAdapter is still null, so the OTHER measure
        // applies until a list arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fmc_activity_multi_convert);
        setTitle(R.string.fmc_multi_title);

        InAppBillingManager.register(this);
        initViews();
        initListeners();
        adjustTopViewDimens();
        final ListView listView = (ListView) findViewById(R.id.list);
        // Starts with no list; changeList or appendList fill it from the service.
        mAdapter = new FFmpegProcessesAdapter(this, null);
        mAdapter.setCallback(mFFmpegProcessActionListner);
        listView.setAdapter(mAdapter);

        // A screen rebuilt from its saved state, e.g. after a rotation, has already sent its list,
        // so, as for a relaunch from recents, the batch is not started again.
        if (savedInstanceState != null) {
            getIntent().removeExtra("ARG_MULTI_PROCESS_LIST");
        }
        handleIntent(getIntent());


    }


    private void initListeners() {
        // Cancels only the adapter's running process, not the whole batch. The button is disabled
        // at once to block repeat requests, and left enabled when nothing is running.
        mMultiBtnTopCancel.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FFmpegProcess runningProcess = mAdapter.getRunningProcess();
                if (runningProcess != null) {
                    v.setEnabled(false);
                    ContextCompat.startForegroundService(
                            MultiConvertActivity.this,
                            MultiConvertService.getCancelProcessIntent(MultiConvertActivity.this,
                                    runningProcess.id));
                } else {
                    v.setEnabled(true);
                }
            }
        });
    }

    private void initViews() {
        removeAdView = (RemoveAdView) findViewById(R.id.remove_ad);
        removeAdView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                onPurchaseClicked();
            }
        });
        mStartingProgressBar = (ProgressBar) findViewById(R.id.starting_progress_bar);
        mMultiRunningProcessTitle = (AppCompatTextView) findViewById(R.id.running_process_title);
        mMultiCurrentPercent = (AppCompatTextView) findViewById(R.id.percent);

        mMultiOngoingProcessProgress = (ProgressBar) findViewById(R.id.ongoing_process_progress);
        mMultiProgressContent = (LinearLayout) findViewById(R.id.progress_content);
        mMultiBtnTopCancel = (Button) findViewById(R.id.btn_top_cancel);
        bannerParent = (FrameLayout) findViewById(R.id.banner_parent);
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fmc_multi_convert_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_run_in_backgorund);
        TextView actionView = (TextView) item.getActionView();
        if (MultiConvertService.isRunning()) {
            actionView.setText(R.string.fmc_run_in_bg);
        } else {
            actionView.setText(R.string.fmc_multi_done);
        }
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MultiConvertService.isRunning()) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (startMain.resolveActivity(getPackageManager()) != null) {
                        startActivity(startMain);

                    } else {
                        goToMainScreenAndFinish();
                    }
                } else {
                    goToMainScreenAndFinish();
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    private void cancelAll() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.fmc_multi_cancel_all_msg)
                .setTitle(null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MultiConvertService.isRunning()) {
                            ContextCompat.startForegroundService(
                                    MultiConvertActivity.this,
                                    MultiConvertService.getCancelAllIntent(MultiConvertActivity.this));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        if (!isFinishing()) {
            dialog.show();
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }


    /**
     * With more than one process and no network, the container shrinks to a padding-sized height
     * with a transparent background. Otherwise, including a single process offline, it reserves
     * the rectangle banner height and colour.
     */
    private void adjustBannerContainer() {
        if (mAdapter.getCount() > 1) {
            if (!Utils.isNetworkAvailable(this)) {
                bannerParent.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.multi_content_padding_left_right));
                bannerParent.setBackgroundColor(Color.TRANSPARENT);
            } else {
                bannerParent.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.rectangle_banner_height));
                bannerParent.setBackgroundColor(ContextCompat.getColor(this, R.color.fmc_convert_banner_bg));
            }
        } else {
            bannerParent.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.rectangle_banner_height));
            bannerParent.setBackgroundColor(ContextCompat.getColor(this, R.color.fmc_convert_banner_bg));
        }
    }

    /**
     * Resets the top block to its starting state: 0%, empty title, spinner shown, progress hidden.
     * Callbacks are registered before the service's list is copied. The final step forwards any
     * fresh list to the service.
     */
    private void handleIntent(Intent intent) {

        updateOverallProgress(null);
        handleAds();
        mMultiRunningProcessTitle.setText("");
        mStartingProgressBar.setVisibility(View.VISIBLE);
        mMultiProgressContent.setVisibility(View.INVISIBLE);
        if (intent == null) {
            intent = new Intent();
        }

        if (!MultiConvertService.isRunning()) {
            // fromHistory reads getIntent, not the parameter. That is correct here because
            // onCreate passes getIntent and onNewIntent calls setIntent first.
            if (!intent.hasExtra("ARG_MULTI_PROCESS_LIST") || fromHistory()) {
                if (!isTaskRoot()) {
                    Toast.makeText(MultiConvertActivity.this.getApplicationContext(), getString(R.string.fmc_invalid_command), Toast.LENGTH_LONG).show();
                }
                goToMainScreenAndFinish();
                return;
            }
        }

        MultiConvertService.register(mConvertCallBack);
        // Reattaching to a running batch fills the list at once, instead of waiting for the next
        // callback.
        if (MultiConvertService.isRunning()) {
            mStartingProgressBar.setVisibility(View.INVISIBLE);
            List<FFmpegProcess> processes = MultiConvertService.getProcessList();
            mAdapter.changeList(processes);
            if (!mAdapter.isEmpty()) {
                FFmpegProcess running = mAdapter.getRunningProcess();

                updateOverallProgress(running);
                adjustTopViewDimens();
                adjustBannerContainer();
            }
        }

        if (intent.hasExtra("ARG_MULTI_PROCESS_LIST") && !fromHistory()) {
            // Sends every extra, including the ad ids and parent class, to the service, which
            // reads them back through getExtra.
            ContextCompat.startForegroundService(this, MultiConvertService.getStartConvertIntent(this, intent.getExtras()));
        }


    }

    /**
     * Runs on every handleIntent and on each billing event. When ads are off, the interstitial
     * reference is dropped so onEnd opens the report directly, and the banner is destroyed and its
     * container hidden.
     */
    private void handleAds() {
        InAppBillingManager inAppBillingManager = InAppBillingManager.getInstance(this);
        if (inAppBillingManager.showAd()) {
            bannerParent.setVisibility(View.VISIBLE);
            initAdBanner();
            initInterstitialAd();
        } else {
            mInterstitialAd = null;
            if (mAdBanner != null) {
                mAdBanner.destroy();
            }
            bannerParent.setVisibility(View.GONE);
        }

        updateRemoveAdState();

    }

    @Override
    public void onBackPressed() {
        goToMainScreenAndFinish();
    }


    /**
     * Looks up the parent class first in the service's extras, then in this intent; a
     * ClassCastException from the intent leaves it null. Another screen is started only when this
     * activity is the task root, since otherwise finish already reveals the screen beneath.
     * CLEAR_TOP reuses an existing parent instance. finish runs on every path.
     */
    public void goToMainScreenAndFinish() {
        Class<?> otherParentClass = (Class<?>) MultiConvertService.getExtra("ARG_MULTI_PARENT_CLASS");

        if (otherParentClass == null) {
            try {
                otherParentClass = (Class<?>) getIntent().getSerializableExtra("ARG_MULTI_PARENT_CLASS");
            } catch (ClassCastException ignored) {
            }
        }


        if (isTaskRoot()) {
            if (otherParentClass != null) {
                try {
                    Intent intent = new Intent(this, otherParentClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    goToLauncherIntent();
                }
            } else {
                goToLauncherIntent();
            }
        }

        finish();
    }

    /**
     * Does nothing when the package has no launch intent or nothing resolves it, so finish may
     * then simply close the task.
     */
    private void goToLauncherIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Returns early while an ad is loading or loaded, so repeated handleAds calls do not reload
     * it. The id comes from the service while it runs, otherwise from the intent, and is stored
     * back into the service for later intents that lack it. A load failure clears the field, so
     * onEnd skips the ad and the next handleAds call retries.
     */
    private void initInterstitialAd() {
        if (mInterstitialAd != null && (mInterstitialAd.isLoading() || mInterstitialAd.isLoaded())) {
            return;
        }
        String adId = "";
        if (MultiConvertService.isRunning()) {
            adId = (String) MultiConvertService.getExtra("ARG_INTERSTITIAL_ID");
        }
        if (TextUtils.isEmpty(adId)) {
            adId = getIntent().getStringExtra("ARG_INTERSTITIAL_ID");
            MultiConvertService.putExtra("ARG_INTERSTITIAL_ID", adId);

        }
        if (!TextUtils.isEmpty(adId) && Utils.isNetworkAvailable(this)) {
            mInterstitialAd = AdHelper.popUpAd(this, adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mInterstitialAd = null;
                }
            });
        }
    }

    /**
     * Uses the same id lookup as the interstitial. Any previous banner is destroyed, and the
     * container is emptied before a new medium rectangle is added bottom-centred, so it holds a
     * single ad view. A load failure nulls the field, so the lifecycle methods skip it.
     */
    private void initAdBanner() {
        String adId = "";
        if (MultiConvertService.isRunning()) {
            adId = (String) MultiConvertService.getExtra("ARG_BANNER_ID");

        }
        if (TextUtils.isEmpty(adId)) {
            adId = getIntent().getStringExtra("ARG_BANNER_ID");
            MultiConvertService.putExtra("ARG_BANNER_ID", adId);

        }
        if (!TextUtils.isEmpty(adId) && Utils.isNetworkAvailable(this)) {
            adBannerUnitId = adId;
            if (mAdBanner != null) {
                mAdBanner.destroy();
            }
            mAdBanner = new AdView(this);
            mAdBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
            mAdBanner.setAdUnitId(adId);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bannerParent.removeAllViews();
            bannerParent.addView(mAdBanner, params);
            AdHelper.loadBannerAd(mAdBanner, new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (mAdBanner != null) {
                        mAdBanner.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mAdBanner = null;
                }
            });
        }
    }

    /**
     * True when the screen was reopened from recents, whose intent still carries the original
     * extras; treating it as fresh would resend the batch to the service.
     */
    private boolean fromHistory() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * Shows a centred toast and returns when there is no share intent or no app can handle it.
     */
    private void share(String path) {
        Intent shareFileIntent = Utils.getShareFileIntent(this, path);
        if (shareFileIntent == null || shareFileIntent.resolveActivity(getPackageManager()) == null) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.fmc_unable_share), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return;
        }
        startActivity(Intent.createChooser(shareFileIntent, getString(R.string.fmc_share_using)));
    }

    /**
     * GIFs are matched by MIME type before the file-type switch and open in GifPlayerActivity.
     * Audio goes to MusicPlayer, video to VideoPlayer, and anything else to the generic play
     * intent.
     */
    private void play(String path) {
        String mimeType = FileUtils.getMimeType(new File(path));

        if ("image/gif".equalsIgnoreCase(mimeType)) {
            GifPlayerActivity.playGif(this, new File(path));
            return;
        }
        int fileType = FileUtils.getFileType(path);
        switch (fileType) {
            // audio
            case FileUtils.TYPE_AUDIO:
                MusicPlayer.play(this, path);
                break;
            // video
            case FileUtils.TYPE_VIDEO:
                VideoPlayer.play(this, path, path);
                break;
            default:
                Intent intent = Utils.getPlayIntent(this, path);
                startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FMCLogger.i("LifeCycle:", "onStart");
        mStopped = false;
        MultiConvertService.setPlayBeepWhenFinished(false);
        acquire();


    }

    @Override
    protected void onStop() {
        super.onStop();
        FMCLogger.i("LifeCycle:", "onStop");
        mStopped = true;
        MultiConvertService.setPlayBeepWhenFinished(true);
        release();

    }

    @Override
    protected void onResume() {
        super.onResume();
        FMCLogger.i("LifeCycle:", "onResume");
        if (mAdBanner != null) {
            mAdBanner.resume();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        FMCLogger.i("LifeCycle:", "onPause");
        if (mAdBanner != null) {
            mAdBanner.pause();
        }


    }

    /**
     * Delivered on the main thread when the ad-free preference changes. The top area's extra
     * height and the ad views are recomputed from the new state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingAdFreePrefUpdate event) {
        adjustTopViewDimens();
        handleAds();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MultiConvertService.unRegister(mConvertCallBack);
        InAppBillingManager.unregister(this);
        if (mAdBanner != null) {
            mAdBanner.destroy();
        }


    }

    private void acquire() {
        if (!mKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mKeepScreenOn = true;
        }
    }

    private void release() {
        if (mKeepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mKeepScreenOn = false;
        }
    }


    /**
     * showAD holds the negation of showAd, so it is true when no ads are shown and adds the extra
     * height. For example, one process with no ads gives a height of 200 dp plus the extra and a
     * top padding of 32 dp plus the extra. An empty adapter also counts as ONE, but a null adapter
     * uses OTHER.
     */
    private void adjustTopViewDimens() {
        InAppBillingManager inAppBillingManager = InAppBillingManager.getInstance(this);
        boolean showAD = !inAppBillingManager.showAd();
        TopMeasure measure = TopMeasure.OTHER;
        if (mAdapter != null && mAdapter.getCount() <= 1) {
            measure = TopMeasure.ONE;
        }
        int extraHeight = 0;
        if (showAD) {
            extraHeight = getResources().getDimensionPixelSize(R.dimen.no_ad_top_extra_height_dp);
        }


        mMultiProgressContent.setPadding(mMultiProgressContent.getPaddingLeft(),
                DensityUtils.convertDpToPx(this, measure.paddingTop_dp) + extraHeight,
                mMultiProgressContent.getPaddingRight(),
                mMultiProgressContent.getPaddingBottom());
        // The height is changed through the existing layout params object in place.
        mMultiProgressContent.getLayoutParams().height = DensityUtils.convertDpToPx(this, measure.height_dp) + extraHeight;
    }

    /**
     * Refreshes the remove-ad view once the purchase flow finishes, whatever result it reports.
     */
    private void onPurchaseClicked() {
        InAppBillingManager inAppBillingManager = InAppBillingManager.getInstance(this);
        inAppBillingManager.requestPurchase(this, new PurchaseExecutor.PurchaseListener() {
            @Override
            public void onFinished(int result) {
                updateRemoveAdState();
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    private void updateRemoveAdState() {
        InAppBillingManager inAppBillingManager = InAppBillingManager.getInstance(this);
        // The remove-ad option is shown only while the billing manager reports that a purchase is
        // possible.
        if (inAppBillingManager.canPurchase(this)) {
            removeAdView.show();
        } else {
            removeAdView.hide();
        }
    }

    /**
     * Top-area sizes in dp. ONE applies to at most one process and OTHER to more; the extra no-ad
     * height is added to both values.
     */
    enum TopMeasure {
        ONE(200, 32), OTHER(150, 16);
        int height_dp;
        int paddingTop_dp;

        TopMeasure(int height_dp, int paddingTop_dp) {
            this.height_dp = height_dp;
            this.paddingTop_dp = paddingTop_dp;
        }
    }

    /**
     * Collects processes in insertion order for the getStartIntent overload. getAsArray copies
     * into a new array, while getAsList returns the backing list itself, so later adds show
     * through it.
     */
    public static class ProcessBuilder {
        private List<FFmpegProcess> processList = new ArrayList<>();

        public static ProcessBuilder obtain() {
            return new ProcessBuilder();
        }

        public ProcessBuilder addFfmpegProcess(Command command,
                                               String outName,
                                               String processTitle,
                                               int totalDurationInMs) {

            // FFmpegProcess.create takes the duration before the title, the reverse of this
            // method's parameter order.
            FFmpegProcess process = FFmpegProcess.create(command, outName,
                    totalDurationInMs, processTitle);
            processList.add(process);
            return this;
        }

        public FFmpegProcess[] getAsArray() {
            return processList.toArray(new FFmpegProcess[processList.size()]);
        }

        public List<FFmpegProcess> getAsList() {
            return processList;
        }
    }
}
