/*
 * Shows the results of a batch of FFmpeg conversions, passed in the launch intent, as a list whose
 * rows can play or share each output file. onCreate sets up the toolbar, the remove-ad button and
 * the list; handleIntent then reads the processes, fills the adapter and calls adjustTopViewDimens
 * and handleAds. Both of those depend on the item count and the ad-free state, and an ad-free
 * preference event reruns them. Back and the done menu item both go through
 * goToMainScreenAndFinish, which opens a parent activity or the launcher only when this activity
 * is the task root.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.adapter.ResultsAdapter;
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
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConvertReportActivity extends FMCToolBarActivity {

    /**
     * Intent extra keys; the banner id and parent class may also come from MultiConvertService
     * instead.
     */
    private static final String ARG_PROCESSES = "ff_processes";
    private LinearLayout topHeader;
    private static final String ARG_BANNER_ID = "banner_ad_id";
    private RecyclerView recyclerView;
    private ResultsAdapter adapter;

    /**
     * Header height and top padding in dp: ONE for a single result, OTHER for several.
     */
    enum TopMeasure {
        ONE(230, 16),
        OTHER(200, 16);

        int height_dp;
        int paddingTop_dp;
        TopMeasure(int height_dp, int paddingTop_dp) {
            this.height_dp = height_dp;
            this.paddingTop_dp = paddingTop_dp;
        }
    }

    private static final int NO_AD_TOP_EXTRA_HEIGHT_DP = 20;


    /**
     * The array travels as a Parcelable array extra, which handleIntent reads back.
     */
    public static Intent getIntent(Context context, FFmpegProcess[] ffmpegProcesses, String bannerAdId) {
        return new Intent(context, ConvertReportActivity.class)
                .putExtra(ARG_PROCESSES, ffmpegProcesses)
                .putExtra(ARG_BANNER_ID, bannerAdId);
    }


    private FrameLayout bannerParent;
    private RemoveAdView removeAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_convert_results);
        setTitle(getString(R.string.fmc_multi_done));

        // Paired with the unregister call in onDestroy.
        InAppBillingManager.register(this);

        removeAdView = (RemoveAdView) findViewById(R.id.remove_ad);
        removeAdView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                onPurchaseClicked();
            }
        });

        bannerParent = (FrameLayout) findViewById(R.id.banner_parent);

        topHeader = (LinearLayout) findViewById(R.id.top_header);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        // The divider is tinted before use; if the drawable is missing, the decoration keeps its
        // default divider.
        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.fmc_list_divider);
        if (dividerDrawable != null) {
            DrawableCompat.setTint(dividerDrawable, ContextCompat.getColor(this, R.color.fmc_report_list_divider_color));
            dividerDecoration.setDrawable(dividerDrawable);
        }

        recyclerView.addItemDecoration(dividerDecoration);

        recyclerView.setLayoutManager(layoutManager);


        // Runs last because it needs the list and the top header found above.
        handleIntent();


    }

    private void onPurchaseClicked() {
        InAppBillingManager.getInstance(this).requestPurchase(this, new PurchaseExecutor.PurchaseListener() {
            @Override
            public void onFinished(int finishedState) {
                // Refreshes the remove-ad button whatever the finished state; errors leave the
                // button as it was.
                updateRemoveAdState();
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    private void updateRemoveAdState() {
        // The button is shown while a purchase is still possible and hidden otherwise.
        if (InAppBillingManager.getInstance(this).canPurchase(this)) {
            removeAdView.show();
        } else {
            removeAdView.hide();
        }
    }

    private void handleIntent() {
        Parcelable[] parcels = getIntent().getParcelableArrayExtra(ARG_PROCESSES);

        // With nothing to show, the activity closes at once.
        if (parcels == null || parcels.length == 0) {
            finish();
            return;
        }

        List<FFmpegProcess> list = new ArrayList<>();

        FFmpegProcess process;
        for (Parcelable parcel : parcels) {
            try {
                // Entries that are not FFmpegProcess throw ClassCastException and are skipped, so
                // the list can be shorter than the array.
                process = (FFmpegProcess) parcel;
                list.add(process);

                if (process.status == FFmpegProcess.Status.SUCCESS) {

                } else if (process.status == FFmpegProcess.Status.CANCEL) {

                }
            } catch (ClassCastException e) {

            }
        }

        // If every entry was skipped, the activity also closes.
        if (list.isEmpty()) {
            finish();
            return;
        }

        adapter = new ResultsAdapter(list);

        adapter.setCallback(new ResultsAdapter.FfmpegProcessCalback() {
            @Override
            public void onPlay(FFmpegProcess ffmpegProcess) {
                play(ffmpegProcess.outPath);
            }

            @Override
            public void onShare(FFmpegProcess ffmpegProcess) {
                share(ffmpegProcess.outPath);
            }
        });

        recyclerView.setAdapter(adapter);

        // Both calls need the adapter, whose item count picks the header size and decides whether
        // a banner is shown.
        adjustTopViewDimens();

        handleAds();
    }

    private void handleAds() {
        updateRemoveAdState();

        if (InAppBillingManager.getInstance(this).showAd()) {

            // A banner goes only with a single result; with several it is destroyed and its
            // container hidden, just as when ads are off.
            if (adapter.getItemCount() > 1) {
                if (mAdBanner != null) {
                    mAdBanner.destroy();
                }
                bannerParent.setVisibility(View.GONE);
            } else {
                bannerParent.setVisibility(View.VISIBLE);
                initAdBanner();
            }

        } else {
            if (mAdBanner != null) {
                mAdBanner.destroy();
            }
            bannerParent.setVisibility(View.GONE);
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingAdFreePrefUpdate event) {
        // Header padding and ad state are updated together when the ad-free preference changes.
        adjustTopViewDimens();

        handleAds();
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fmc_multi_results_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            goToMainScreenAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void initAdBanner() {
        String adBannerId;
        adBannerId = getIntent().getStringExtra(ARG_BANNER_ID);
        // While the conversion service runs, its banner id takes precedence; an empty value falls
        // back to the intent extra.
        if (MultiConvertService.isRunning()) {
            adBannerId = (String) MultiConvertService.getExtra(MultiConvertService.ARG_BANNER_ID);
        }
        if (TextUtils.isEmpty(adBannerId)) {
            adBannerId = getIntent().getStringExtra(ARG_BANNER_ID);
        }

        // With no id or no network, the container stays visible but holds no banner.
        if (TextUtils.isEmpty(adBannerId) || !Utils.isNetworkAvailable(this)) {
            return;
        }

        mAdBanner = new AdView(this);
        mAdBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdBanner.setAdUnitId(adBannerId);


        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Clearing old children keeps a rerun of handleAds from stacking banners.
        bannerParent.removeAllViews();
        bannerParent.addView(mAdBanner, lp);
        AdHelper.loadBannerAd(mAdBanner, new AdListener() {

            @Override
            public void onAdLoaded() {
                if (mAdBanner != null) {
                    mAdBanner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Clearing the field makes onPause, onResume and onDestroy skip the failed banner.
                mAdBanner = null;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner is paused and resumed along with the activity.
        if (mAdBanner != null) {
            mAdBanner.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdBanner != null) {
            mAdBanner.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        InAppBillingManager.unregister(this);

        if (mAdBanner != null) {
            mAdBanner.destroy();
        }
    }

    private AdView mAdBanner;


    private void share(String outPath) {

        Intent intent = Utils.getShareFileIntent(this, outPath);
        // A null intent, or no app able to handle it, shows a centred toast instead.
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.fmc_share_using)));
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.fmc_unable_share), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    private void adjustTopViewDimens() {
        int height;
        int paddingTop;
        int marginAddition;

        TopMeasure size = TopMeasure.OTHER;

        // A null adapter keeps OTHER; zero or one item picks ONE.
        if (adapter != null && adapter.getItemCount() <= 1) {
            size = TopMeasure.ONE;
        }

        // Extra top space when no ad is shown
        if (InAppBillingManager.getInstance(this).showAd()) {
            marginAddition = 0;
        } else {
            // Example: a single result without ads gives a header 230 dp tall plus this extra,
            // with top padding of 16 dp plus the same extra.
            marginAddition = getResources().getDimensionPixelSize(R.dimen.no_ad_top_extra_height_dp);
        }

        height = DensityUtils.convertDpToPx(this, size.height_dp);
        paddingTop = DensityUtils.convertDpToPx(this, size.paddingTop_dp);

        topHeader.setPadding(topHeader.getPaddingLeft(), paddingTop + marginAddition, topHeader.getPaddingRight(), topHeader.getPaddingBottom());
        // The header grows by the same extra as its padding, so the content below the padding
        // keeps its space.
        topHeader.getLayoutParams().height = height + marginAddition;
    }


    private void play(String outPath) {
        String mime = FileUtils.getMimeType(new File(outPath));
        // GIFs are detected by MIME type first and sent to the GIF player before the file-type
        // switch runs.
        if ("image/gif".equalsIgnoreCase(mime)) {
            GifPlayerActivity.playGif(this, new File(outPath));
            return;
        }

        int type = FileUtils.getFileType(outPath);
        switch (type) {
            case FileUtils.TYPE_AUDIO: {
                MusicPlayer.play(this, outPath);
                return;
            }
            case FileUtils.TYPE_VIDEO: {
                VideoPlayer.play(this, outPath, outPath);
                return;
            }
        }

        // Other types go to an external app; if none can handle the intent, nothing happens.
        Intent intent = Utils.getPlayIntent(this, outPath);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the done item.
        goToMainScreenAndFinish();
    }

    @SuppressWarnings("unchecked")
    public void goToMainScreenAndFinish() {
        // The parent class comes from the running service first, then from the intent; a value of
        // the wrong type in the intent leaves it null.
        Class<? extends Activity> cls = (Class<? extends Activity>) MultiConvertService.getExtra("ARG_MULTI_PARENT_CLASS");
        if (cls == null) {
            try {
                cls = (Class<? extends Activity>) getIntent().getSerializableExtra("ARG_MULTI_PARENT_CLASS");
            } catch (ClassCastException e) {

            }
        }

        // A screen is opened only when this is the task root, since otherwise finishing returns to
        // the activity below. A missing or unstartable parent falls back to the launcher activity.
        if (isTaskRoot()) {
            if (cls != null) {
                try {
                    Intent intent = new Intent(this, cls);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    goToLauncherIntent();
                }
            } else {
                goToLauncherIntent();
            }
        }
        // Finishes in every case.
        finish();
    }

    private void goToLauncherIntent() {
        // Null when the package has no launcher entry, in which case nothing is started.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
