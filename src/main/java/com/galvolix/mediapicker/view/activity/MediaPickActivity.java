/*
 * Lets the user pick video or audio from a tabbed pager of MediaFragment pages, then hands the
 * chosen paths either to a caller-supplied activity or back as the activity result. A static
 * factory builds the launching intent, and onCreate reads that intent to build the pages. An
 * optional banner ad is shown only when the billing manager allows ads, a banner ID is given and
 * the device is online, and it is rebuilt whenever an ad-free update event arrives. Fragments
 * report choices through onMediaClicked, and the start and finish of action mode animate the tab
 * strip and status bar between two color sets.
 */
package com.galvolix.mediapicker.view.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvolix.inappbillingadfree.InAppBillingManager;
import com.galvolix.inappbillingadfree.event.InAppBillingAdFreePrefUpdate;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.util.AdHelper;
import com.galvolix.mediapicker.util.SofInputUtil;
import com.galvolix.mediapicker.view.fragment.AudioFragment;
import com.galvolix.mediapicker.view.fragment.BrowseFragment;
import com.galvolix.mediapicker.view.fragment.MediaFragment;
import com.galvolix.mediapicker.view.fragment.RecordFragment;
import com.galvolix.mediapicker.view.fragment.VideosFragment;
import com.galvolix.mediapicker.view.widget.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaPickActivity extends MPickToolBarActivity implements MediaFragment.OnMediaClickListener {

    /**
     * Intent extra keys shared by the launching intent, the pages' arguments and the intent sent
     * to a target activity; ARG_RETURN_DATA is set only on the target intent.
     */
    public static final String ARG_TARGET_CLASS = "ARG_TARGET_CLASS";
    public static final String ARG_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    public static final String ARG_PLACE_HOLDER = "ARG_PLACE_HOLDER";
    public static final String ARG_MULTI_SELECT = "ARG_MULTI_SELECT";
    public static final String ARG_BANNER_ID = "ARG_BANNER_ID";
    public static final String ARG_TARGET_EXTRAS = "ARG_TARGET_EXTRAS";
    public static final String ARG_RETURN_DATA = "ARG_RETURN_DATA";

    private static final int STORAGE_REQUEST = 1;
    private PagerSlidingTabStrip mTabs;
    private boolean mPagerInitiated = false;

    private AdView mAdBanner;

    /**
     * Return intent which triggers this activity
     *
     * @param mediaType 0 for video, 1 for audio
     * @param placeHolder placeHolder (@drawable) in case of loading images
     * @param targetClass target class which will be launched (this is optional)
     * @param extras to pass additional data
     * @param multiSelect true will allow multiple selection
     * @param bannerId An optional banner ID to show google ad - if needed
     */
    public static Intent getMediaPickIntent(Context context, int mediaType, int placeHolder, @Nullable Class<?> targetClass, @Nullable Bundle extras, boolean multiSelect, String bannerId) {
        // A null context is rejected before any intent is built.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        Intent intent = new Intent(context, MediaPickActivity.class);
        intent.putExtra(ARG_MEDIA_TYPE, mediaType);
        intent.putExtra(MediaPickActivity.ARG_TARGET_CLASS, targetClass);
        intent.putExtra(MediaPickActivity.ARG_TARGET_EXTRAS, extras);
        intent.putExtra(MediaPickActivity.ARG_BANNER_ID, bannerId);
        intent.putExtra(ARG_MULTI_SELECT, multiSelect);
        intent.putExtra(MediaPickActivity.ARG_PLACE_HOLDER, placeHolder);
        return intent;
    }

    /**
     * Every overload ends in the full version above, filling in defaults of no target class, no
     * extras, single select and no banner ID; targetClass travels as a Serializable extra and is
     * read back in onMediaClicked.
     */
    public static Intent getMediaPickIntent(Context context, int mediaType, int placeHolder, @Nullable Class<?> targetClass, @Nullable Bundle extras, @Nullable String bannerId) {
        return getMediaPickIntent(context, mediaType, placeHolder, targetClass, extras, false, bannerId);
    }

    public static Intent getMediaPickIntent(Context context, int mediaType, int placeHolder, @Nullable Class<?> targetClass, @Nullable Bundle extras, boolean multiSelect) {
        return getMediaPickIntent(context, mediaType, placeHolder, targetClass, extras, multiSelect, null);
    }

    public static Intent getMediaPickIntent(Context context, int mediaType, int placeHolder, boolean multiSelect) {
        return getMediaPickIntent(context, mediaType,placeHolder, null, null, multiSelect, null);
    }

    public static Intent getMediaPickIntent(Context context, int mediaType, int placeHolder, boolean multiSelect, String bannerId) {
        return getMediaPickIntent(context, mediaType,placeHolder, null, null, multiSelect, bannerId);
    }

    /**
     * True only when a connectivity service exists and its active network is both connected and of
     * Wi-Fi type; a missing service or no active network gives false.
     */
    public static boolean checkWifi(Context context) {
        ConnectivityManager mgrConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgrConn == null) {
            return false;
        }
        NetworkInfo netInfo = mgrConn.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout of the view
        setContentView(R.layout.mpick_activity_media);

        // Starts with a canceled result, so leaving by back, or by finish without a pick, reports
        // RESULT_CANCELED; only the no-target branch of onMediaClicked replaces it.
        setResult(Activity.RESULT_CANCELED, null);

        // Paired with unregister in onDestroy; the MAIN-thread subscriber below reruns handleAds
        // when the ad-free preference changes.
        InAppBillingManager.register(this);
        handleAds();
        initPager();
    }

    private void handleAds() {
        // When ads are not to be shown the container is hidden, so a banner shown earlier
        // disappears after an ad-free update arrives.
        if (InAppBillingManager.getInstance(this)
                .showAd()) {
            initAdBanner();
        } else {
            findViewById(R.id.banner_container).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppBillingAdFreePrefUpdate event) {
        handleAds();
    }

    private void initAdBanner() {
        // Read fresh from the launching intent on each call, so rebuilds driven by events reuse
        // the same ID.
        String bannerId = getIntent().getStringExtra(ARG_BANNER_ID);
        // Both an ID and a connection are needed before anything is built.
        if (!TextUtils.isEmpty(bannerId) && isConnected(this)) {

            findViewById(R.id.banner_container).setVisibility(View.VISIBLE);

            // A repeat call from an event replaces the old banner, destroying it first so only one
            // AdView lives in the container at a time.
            if (mAdBanner != null) {
                mAdBanner.destroy();
            }
            mAdBanner = new AdView(this);
            mAdBanner.setAdSize(AdSize.SMART_BANNER);
            mAdBanner.setAdUnitId(bannerId);
            final FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parent.gravity = Gravity.CENTER;
            final FrameLayout parentLayout = (FrameLayout) findViewById(R.id.banner_container);
            parentLayout.removeAllViews();
            parentLayout.addView(mAdBanner, parent);
            AdHelper.loadBannerAd(mAdBanner, new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The cast requires the container's parent to be a LinearLayout; the container
                    // grows to wrap the ad only after it has loaded.
                    mAdBanner.setVisibility(View.VISIBLE);
                    ((LinearLayout.LayoutParams) parentLayout.getLayoutParams()).height =
                            LinearLayout.LayoutParams.WRAP_CONTENT;
                }
            });
        } else {
            findViewById(R.id.banner_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initPager() {
        // This is -1 when the extra is absent, which reaches the default case and throws; 0
        // selects videos and 1 selects audio.
        int mediaType = getIntent().getIntExtra(ARG_MEDIA_TYPE, -1);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_MULTI_SELECT, getIntent().getBooleanExtra(ARG_MULTI_SELECT, false));
        MediaFragment fragment;
        switch (mediaType) {
            case 0:
                fragment = new VideosFragment();
                addFragment(bundle, fragment, adapter, getString(R.string.mpick_videos));
                break;
            case 1:
                fragment = new AudioFragment();
                // Only the audio page receives the placeholder drawable, which defaults to 0 when
                // the caller gave none.
                bundle.putInt(ARG_PLACE_HOLDER, getIntent().getIntExtra(MediaPickActivity.ARG_PLACE_HOLDER, 0));
                addFragment(bundle, fragment, adapter, getString(R.string.mpick_audio));
                break;
            default:
                throw new IllegalArgumentException(mediaType + " is unknown data type");
        }
        // Tab order is the media page, then browse, then record only when the device can capture
        // that media type, giving two or three pages.
        adapter.addFrag(BrowseFragment.newInstance(mediaType), getString(R.string.mpick_other));
        if (mediaType == 0 && hasCamera()) {
            adapter.addFrag(RecordFragment.newInstance(0), getString(R.string.mpick_record));
        } else if (mediaType == 1 && hasAudioRecorder()) {
            adapter.addFrag(RecordFragment.newInstance(1), getString(R.string.mpick_record));
        }

        // A limit equal to the page count keeps every page alive off screen, e.g. 3 pages with
        // limit 3, so no page is destroyed when swiping between them.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        mTabs.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Switching pages hides the keyboard and notifies every page, not just the new
                // one, so each can react to the change.
                SofInputUtil.hideInputMethod(MediaPickActivity.this);
                // Every page is cast to MediaFragment, so each page added above must be one.
                for (Object page : adapter.getList()) {
                    ((MediaFragment) page).onPageChanged();
                }
            }
        });
        mTabs.setOnTabClickListener(new PagerSlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Only a tap on the tab already shown counts as a reselect; other taps are left to
                // the tab strip.
                if (pager.getCurrentItem() == position) {
                    ((MediaFragment) adapter.getItem(position)).onReselectTab();
                }
            }
        });
        mPagerInitiated = true;
    }

    /**
     * Arguments are attached before the page enters the adapter so they are in place when the
     * pager first creates it.
     */
    private void addFragment(Bundle bundle, MediaFragment fragment, ViewPagerAdapter adapter, String title) {
        fragment.setArguments(bundle);
        adapter.addFrag(fragment, title);
    }

    private boolean hasCamera() {
        // Video recording needs both an app that handles the capture intent and a camera feature;
        // audio recording only needs a handler for the record intent.
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(getPackageManager()) != null
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private boolean hasAudioRecorder() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).resolveActivity(getPackageManager()) != null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ViewPagerAdapter
    private class ViewPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
        /**
         * Pages and titles sit in two parallel lists indexed by position; all addFrag calls come
         * before setAdapter in initPager, since nothing here notifies the pager of later
         * additions.
         */
        private final List<T> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public T getItem(int position) {
            // Positions past the end give null rather than throwing.
            if (position >= mFragmentList.size()) return null;
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFrag(T fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        private List<T> getList() {
            return mFragmentList;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After recreation the pager shows the pages the fragment manager restored, not the
            // new ones from getItem, so the list keeps the pages really shown.
            T fragment = (T) super.instantiateItem(container, position);
            // Using set, not add, keeps the entry at the same index as its title; the position
            // must already exist, which holds because addFrag filled every slot before the pager
            // asked for it.
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager treat every page as removed on a data change and
            // instantiate it again.
            return POSITION_NONE;
        }
    }

    @Override
    public void onMediaClicked(String... paths) {

        SofInputUtil.hideInputMethod(this);

        // A null result finishes with the canceled result set in onCreate.
        if (paths == null) {
            finish();
            return;
        }

        // This is the target stored by getMediaPickIntent; when present, the picker starts it and
        // stays open beneath it instead of finishing.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> targetActivity = (Class<? extends Activity>) getIntent().getSerializableExtra(ARG_TARGET_CLASS);
        if (targetActivity != null) {
            Bundle bundle = getIntent().getBundleExtra(ARG_TARGET_EXTRAS);
            Intent intent = new Intent(this, targetActivity);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // Single select sends only paths[0] as the intent data, so paths must hold at least
            // one entry; e.g. {"/a.mp4", "/b.mp4"} gives data /a.mp4 and drops /b.mp4. Multi
            // select sends all paths as a string list under "data".
            if (!getIntent().getBooleanExtra(ARG_MULTI_SELECT, false))  {
                Uri uri = Uri.parse(paths[0]);
                intent.setData(uri);
            } else {
                intent.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(paths)));
            }
            intent.putExtra(ARG_RETURN_DATA, true);
            startActivity(intent);
        } else {
            // Builds the same shape of result as the target branch and returns it to the caller
            // with RESULT_OK before closing.
            Intent resultIntent = new Intent();
            if (!getIntent().getBooleanExtra(ARG_MULTI_SELECT, false))  {
                Uri uri = Uri.parse(paths[0]);
                resultIntent.setData(uri);
            } else {
                resultIntent.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(paths)));
            }

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void finish() {
        // Hides the keyboard on every way out, including the null branch and the result branch of
        // onMediaClicked.
        SofInputUtil.hideInputMethod(this);
        super.finish();
    }

    private void showAlertDialog(String message, int positiveButtonText,
                                 DialogInterface.OnClickListener positiveListener,
                                 int negativeButtonText, DialogInterface.OnClickListener negativeListener) {
        // Does nothing while finishing or without a message; a button text of 0 leaves that button
        // out.
        if (isFinishing() || message == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                .setMessage(message);
        if (positiveButtonText != 0) {
            builder.setPositiveButton(positiveButtonText, positiveListener);
        }
        if (negativeButtonText != 0) {
            builder.setNegativeButton(negativeButtonText, negativeListener);
        }
        builder.create().show();
    }

    /**
     * Checks for internet access
     *
     * @return true if device is connected to the internet, false otherwise
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Counts a connecting network as available, unlike isConnected, which needs a finished
        // connection.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork;
        try {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return true;
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onResume() {
        // mAdBanner stays null when no banner was ever built, so resume, pause and destroy are
        // skipped in that case.
        if (mAdBanner != null) {
            mAdBanner.resume();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mAdBanner != null) {
            mAdBanner.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the register call made in onCreate.
        InAppBillingManager.unregister(this);

        if (mAdBanner != null) {
            mAdBanner.destroy();
        }

        super.onDestroy();
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        final ActionMode res = super.startSupportActionMode(callback);

        // Only an action mode that actually started recolors the bars: the tab strip fades from
        // the primary color to the action-mode color over 300 ms, while the status bar switches at
        // once on Lollipop and later, where setStatusBarColor exists.
        if (res != null) {
            int startColor = ContextCompat.getColor(this, R.color.mpick_colorPrimary);
            int endColor = ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimary);
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
            colorAnimation.setDuration(300);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // ArgbEvaluator yields packed ARGB integers, hence the Integer cast.
                    mTabs.setBackgroundColor((Integer)animator.getAnimatedValue());
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                if (window != null) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimaryDark));
                }
            }
            colorAnimation.start();
        }

        return res;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onActionModeFinished() {
        // Reverses the change made in startSupportActionMode, fading the tabs back to the primary
        // color and restoring the dark primary status bar.
        int startColor = ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimary);
        int endColor = ContextCompat.getColor(this, R.color.mpick_colorPrimary);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(300);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mTabs.setBackgroundColor((Integer)animator.getAnimatedValue());
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.mpick_colorPrimaryDark));
            }
        }
        colorAnimation.start();
    }
}
