/*
 * A FrameLayout that plays one video inside a trim window of absolute millisecond positions, with
 * a seek bar, time labels, a play/pause button and an optional trim button. The seek bar counts
 * from the window start, so positions are converted by adding or subtracting mStartPosition.
 * Loading runs setVideoPath, then setVideoURI, then initVideoView, whose wrapper listeners fan out
 * to the registered prepare and error listeners. On prepare, init runs if no caller has run it,
 * then setPositions applies the window. While playing, MessageHandler polls the position into
 * updateVideoProgress, which pauses at the window end. A delayed runnable fades the controls, taps
 * toggle them, and onMeasure shrinks one side to keep the target aspect ratio.
 */
package com.galvolix.envideoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class EnVideoView extends FrameLayout {

    /**
     * Drives the progress polling loop; see MessageHandler.
     */
    private final MessageHandler mMessageHandler = new MessageHandler(this);
    /**
     * Schedules mHideControls; showControls and hidControls remove any pending run before deciding
     * again.
     */
    private Handler mHideControlsHandler = new Handler();
    private Uri mVideoUri;
    /**
     * Trim window bounds in absolute video milliseconds; seek bar progress is measured from
     * mStartPosition, so its max is mEndPosition - mStartPosition.
     */
    private int mStartPosition;
    private int mEndPosition;
    /**
     * Width-to-height ratio enforced in onMeasure; 0 turns the fitting off.
     */
    private double mTargetAspect = 16.0f/9.0f;
    private ObjectAnimator mSeekAnimator;
    private ObjectAnimator mPlayEditAnimator;
    /**
     * mResetSeekBar true makes the next playVideo seek back to mStartPosition first; it is set on
     * load, on completion and when progress reaches the end. mInitiated becomes true only in
     * init(int, int, int) and gates setPositions and reset.
     */
    private boolean mPrepared = false, mResetSeekBar = true, mInitiated;
    private boolean mControlsShown = true;
    /**
     * Fan-out lists called by the wrappers installed in initVideoView; each also holds this view's
     * own internal listener.
     */
    private List<MediaPlayer.OnPreparedListener> mPrepareListener = new ArrayList<>();
    private List<MediaPlayer.OnErrorListener> mErrorListener = new ArrayList<>();
    private final long HIDE_CONTROLS_DELAY = 2000;

    private static final int SHOW_PROGRESS = 2;
    private static final int ANIMATION_DURATION = 500;

    VideoView mVideoView;
    ImageView mPlayView, mBtnTrim;
    TextView mTotalTime, mCurrentTime;
    SeekBar mSeekBar;
    LinearLayout mSeekBarContainer, mPlayEditBtns;
    /**
     * Allowed range for positions: 0 up to the total duration passed to init.
     */
    private int MIN_START_POSITION, MAX_END_POSITION;
    private int mTotalDuration;

    public EnVideoView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init();
    }

    public EnVideoView(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }

    public EnVideoView(Context context){
        super(context);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A null listener hides the trim button; any other listener shows it.
     */
    public void setOnTrimClickListener(View.OnClickListener listener) {
        mBtnTrim.setOnClickListener(listener);
        mBtnTrim.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void onTrim() {
        mBtnTrim.callOnClick();
    }

    private void pauseVideo(){
        if(mVideoView == null || !mVideoView.isPlaying()){
            return;
        }

        // Stop polling so the seek bar stays where playback paused, and show the controls at once
        // without a fade.
        mMessageHandler.removeMessages(SHOW_PROGRESS);
        showControls(0);
        mVideoView.pause();
        mPlayView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.envv_trim_play_button));
    }

    private void playVideo(){
        if(mVideoView == null){
            return;
        }

        // After the end was reached or a fresh load, playback restarts from the trim start; seekTo
        // does nothing until the video is prepared.
        if(mResetSeekBar){
            mResetSeekBar = false;
            seekTo(mStartPosition);
        }


        // Starts the polling loop and the auto-hide timer together with playback.
        mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
        mHideControlsHandler.postDelayed(mHideControls, HIDE_CONTROLS_DELAY);
        mVideoView.start();
        mPlayView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.envv_trim_pause_button));
    }

    private void toggleControlsVisibility() {
        if (controlsShown()) {
            hidControls(ANIMATION_DURATION);
        } else {
            showControls(ANIMATION_DURATION);
        }
    }

    private void showControls(int duration){
        // Refreshing the timer and icon before the early return lets callers such as pauseVideo
        // update the button even when nothing needs fading in.
        mHideControlsHandler.removeCallbacks(mHideControls);

        if(mVideoView != null && mVideoView.isPlaying()){
            mHideControlsHandler.postDelayed(mHideControls, HIDE_CONTROLS_DELAY);
            mPlayView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.envv_trim_pause_button));
        }else{
            mPlayView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.envv_trim_play_button));
        }

        if (controlsShown()) {
            return;
        }

        // Cancelling a running fade-out fires its listeners, which may set INVISIBLE; the VISIBLE
        // calls below run afterwards, so they win.
        if(mSeekAnimator != null){
            mSeekAnimator.cancel();
        }
        if(mPlayEditAnimator != null){
            mPlayEditAnimator.cancel();
        }

        mControlsShown = true;
        mSeekBarContainer.setVisibility(VISIBLE);
        mSeekAnimator = ObjectAnimator.ofFloat(mSeekBarContainer, "alpha", 0.0F, 1.0F).setDuration(duration);
        mSeekAnimator.start();

        mPlayEditBtns.setVisibility(VISIBLE);
        mPlayEditAnimator = ObjectAnimator.ofFloat(mPlayEditBtns, "alpha", 0.0F, 1.0F).setDuration(duration);
        mPlayEditAnimator.start();
    }

    private void hidControls(int duration){
        mHideControlsHandler.removeCallbacks(mHideControls);
        // Controls stay visible while paused or after an error, so instead of hiding they are made
        // sure to be shown.
        if(mVideoView == null || !mVideoView.isPlaying()){
            if (!controlsShown()) {
                showControls(0);
            }
            return;
        }
        if (!controlsShown()) {
            return;
        }

        if(mSeekAnimator != null){
            mSeekAnimator.cancel();
        }
        if(mPlayEditAnimator != null){
            mPlayEditAnimator.cancel();
        }

        mControlsShown = false;
        mSeekAnimator = ObjectAnimator.ofFloat(mSeekBarContainer, "alpha", 1.0f, 0.0F).setDuration(duration);
        // Views become INVISIBLE only when the fade ends or is cancelled while video still plays;
        // a cancel from showControls is followed by VISIBLE again.
        mSeekAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mSeekBarContainer.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mSeekBarContainer.setVisibility(INVISIBLE);
                }
            }
        });

        mPlayEditAnimator = ObjectAnimator.ofFloat(mPlayEditBtns, "alpha", 1.0f, 0.0F).setDuration(duration);
        mPlayEditAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mPlayEditBtns.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mPlayEditBtns.setVisibility(INVISIBLE);
                }
            }
        });

        mSeekAnimator.start();
        mPlayEditAnimator.start();
    }

    private boolean controlsShown() {
        return mControlsShown;
    }

    /**
     * Progress is relative to the window: with trim 2000..8000, progress 3000 seeks to 5000. Only
     * user drags act, because updateVideoProgress sets progress with byUser false. Polling is
     * stopped so it cannot pull the thumb back during a drag; onStopTrackingTouch restarts it.
     */
    private void onPlayerSeekChanged(int progress, boolean byUser){
        if(mPrepared && byUser){
            int seekPosition = progress + mStartPosition;
            mMessageHandler.removeMessages(SHOW_PROGRESS);
            if(seekPosition <= mStartPosition){
                updateVideoProgress(mStartPosition);
                seekPosition = mStartPosition;
                mResetSeekBar = false;
            }else if(seekPosition >= mEndPosition){
                updateVideoProgress(mEndPosition);
                seekPosition = mEndPosition;
            }else{
                mResetSeekBar = false;
                updateVideoProgressTime();
            }

            seekTo(seekPosition);
        }
    }

    private void onVideoPrepared(MediaPlayer player){
        // The wrapper in initVideoView has already set mPrepared and runs this once per load.
        if(mVideoView == null){
            return;
        }

        mPrepared = true;
        // Without a prior init the whole video becomes the trim window; the stored window is then
        // reapplied to refresh the seek bar max and labels.
        if(!mInitiated) {
            init(player.getDuration(), 0, player.getDuration());
        }

        setPositions(mStartPosition, mEndPosition);
        updateVideoProgressTime();
    }

    /**
     * Example: 3725000 ms gives 1:02:05 and 65000 ms gives 01:05; minutes wrap at 60, hours do
     * not.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Locale.US keeps ASCII digits whatever the device locale.
        Formatter formatter = new Formatter();
        return hours > 0 ?
                formatter.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString() :
                formatter.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
    }

    private void onVideoCompleted(){
        showControls(ANIMATION_DURATION);
        // The next play starts over from the trim start.
        mResetSeekBar = true;
    }

    /**
     * Takes an absolute position; at or past the end it pauses, clamps to the end and marks the
     * next play to restart.
     */
    private void updateVideoProgress(int progress){
        if(progress >= mEndPosition){
            pauseVideo();
            mResetSeekBar = true;
            progress = mEndPosition;
        }
        if(mSeekBar.isEnabled()){
            mSeekBar.setProgress(progress - mStartPosition);
        }
        updateVideoProgressTime();
    }

    private void updateVideoProgressTime(){
        // Both labels count from the window start: with window 2000..8000 at position 5000 they
        // show 00:03 and 00:06.
        mCurrentTime.setText(stringForTime(mSeekBar.getProgress()));
        mTotalTime.setText(stringForTime(mEndPosition - mStartPosition));
    }

    /**
     * A new URI clears mPrepared so the prepared wrapper fires again, and re-enables a seek bar
     * that an error disabled; initVideoView looks the video view up again, restoring it after an
     * error dropped it.
     */
    private void setVideoURI(Uri uri){
        if(uri == null){
            return;
        }

        mPrepared = false;
        mSeekBar.setEnabled(true);

        initVideoView();

        mVideoView.setVisibility(VISIBLE);
        mVideoView.setVideoURI(uri);
        mVideoUri = uri;

        if(mVideoView != null) {
            mVideoView.seekTo(200);
            mVideoView.requestFocus();
        }
    }

    public void setVideoPath(String vPath){
        if(vPath == null){
            return;
        }

        // Paths are treated as local files.
        setVideoURI(Uri.fromFile(new File(vPath)));
    }

    public int getCurrentPosition() {
        if(mVideoView != null && mPrepared)
            return mVideoView.getCurrentPosition();
        return 0;
    }

    public boolean isPrepared(){
        return mPrepared;
    }

    public void seekTo(int pos) {
        // Positions outside the trim window are ignored rather than clamped.
        if(pos < mStartPosition || pos > mEndPosition) return;

        if(mVideoView != null && mPrepared) {
            mVideoView.seekTo(pos);
        }
    }

    /**
     * Ignored until init. Invalid input is repaired: with MAX_END_POSITION 10000, (-500, 12000)
     * becomes (0, 10000) and (8000, 3000) becomes (8000, 10000). A changed start seeks there; then
     * the seek bar max becomes the window length and progress resets to the window start.
     */
    public void setPositions(int startPosition, int endPosition) {
        if(!mInitiated) return;

        if( startPosition < MIN_START_POSITION || startPosition > MAX_END_POSITION || startPosition > endPosition || endPosition > MAX_END_POSITION){
            if(startPosition < 0 || startPosition > MAX_END_POSITION){
                startPosition = 0;
            }
            if(startPosition > endPosition || endPosition > MAX_END_POSITION) {
                endPosition = MAX_END_POSITION;
            }
        }

        mEndPosition = endPosition;
        if(mStartPosition != startPosition){
            mStartPosition = startPosition;
            seekTo(mStartPosition);
        }

        mSeekBar.setMax(mEndPosition - mStartPosition);
        updateVideoProgress(mStartPosition);
    }

    public void init(int videoTotalDuration) {
        init(videoTotalDuration, 0, videoTotalDuration);
    }

    /**
     * A non-positive duration is ignored. A window longer than the video falls back to the whole
     * video: with total 5000, (1000, 7000) becomes (0, 5000), while (3000, 7000) passes here and
     * setPositions clamps the end to 5000.
     */
    public void init(int videoTotalDuration, int startPosition, int endPosition) {
        if(videoTotalDuration <= 0) return;

        if(endPosition - startPosition > videoTotalDuration) {
            startPosition = 0;
            endPosition = videoTotalDuration;
        }

        MIN_START_POSITION = 0;
        MAX_END_POSITION = videoTotalDuration;
        mTotalDuration = videoTotalDuration;

        mInitiated = true;

        setPositions(startPosition, endPosition);
    }

    public int getTotalDuration() {
        return mTotalDuration;
    }

    /**
     * Reapplies the window and, when an error removed the video view after a successful prepare,
     * reloads the last URI.
     */
    public void reset(int startPosition, int endPosition) {
        if(!mInitiated) return;

        setPositions(startPosition, endPosition);

        if(mPrepared && mVideoView == null) {
            mSeekBar.setEnabled(true);
            initVideoView();
            mVideoView.setVisibility(VISIBLE);
            setVideoURI(mVideoUri);
        }
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public int getEndPosition() {
        return mEndPosition;
    }

    public void pause() {
        pauseVideo();
    }

    public void play() { playVideo(); }

    public boolean isPlaying() {
        return (mVideoView != null && mVideoView.isPlaying());
    }

    public void stopPlayback() {
        if(mVideoView != null) mVideoView.stopPlayback();
    }

    public int getDuration() {
        if(mVideoView != null) return mVideoView.getDuration();
        return -1;
    }

    public int getTrimDuration() {
        return mEndPosition - mStartPosition;
    }


    /**
     * Inflates the layout into this view and wires the seek bar, tap gestures and play button; the
     * trim button stays hidden until setOnTrimClickListener gets a listener.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.envv_enhvideoview, this);
        mPlayEditBtns = view.findViewById(R.id.envv_play_edit);
        mPlayView = view.findViewById(R.id.envv_icon_video_play);
        mBtnTrim = view.findViewById(R.id.envv_icon_video_trim);
        mSeekBarContainer = view.findViewById(R.id.envv_seekbar_container);
        mCurrentTime = view.findViewById(R.id.envv_time_current);
        mSeekBar = view.findViewById(R.id.envv_seek_bar);
        mTotalTime = view.findViewById(R.id.envv_time_total);

        initVideoView();

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onPlayerSeekChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No auto-hide while the user is dragging.
                mHideControlsHandler.removeCallbacks(mHideControls);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
                    mHideControlsHandler.postDelayed(mHideControls, HIDE_CONTROLS_DELAY);
                }
            }
        });


        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleControlsVisibility();
                return true;
            }
        });

        // Returning true consumes every event, including ACTION_DOWN, so the detector gets the
        // full sequence it needs to report a single tap.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        mPlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickVideoPlayPause();
            }
        });

        mBtnTrim.setVisibility(GONE);
    }

    /**
     * Can run more than once: remove-then-add keeps each internal listener in its list exactly
     * once, and the new wrappers replace earlier ones on the VideoView.
     */
    private void initVideoView(){
        mResetSeekBar = true;
        mVideoView = findViewById(R.id.envv_video_loader);
        mErrorListener.remove(mOnErrorListener);
        mErrorListener.add(mOnErrorListener);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                for(MediaPlayer.OnErrorListener listener : mErrorListener){
                    if(listener == null) continue;

                    listener.onError(mp, what, extra);
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        mPrepareListener.remove(mOnPrepareListener);
        mPrepareListener.add(mOnPrepareListener);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("TotalDuration::",""+mp.getDuration());
                if(mPrepared) return;

                mPrepared = true;
                for(MediaPlayer.OnPreparedListener listener : mPrepareListener){
                    if(listener == null) continue;

                    listener.onPrepared(mp);
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoCompleted();
            }
        });
    }

    public void destroy() {
        if(mVideoView != null){
            pause();
            stopPlayback();
        }
    }

    /**
     * Fades the controls out over 1 s; if playback stopped meanwhile, hidControls shows them
     * instead.
     */
    private final Runnable mHideControls = new Runnable() {
        public void run() {
            hidControls(1000);
        }
    };

    /**
     * mVideoView is null only after the error listener dropped it, and then a dialog says playback
     * failed. A non-Activity context makes the cast throw, and the catch falls back to a centred
     * toast.
     */
    private void onClickVideoPlayPause(){
        if(mVideoView == null){
            Context context = getContext();
            try{
                Activity activity = (Activity) context;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
                AlertDialog dialog = builder.setTitle(R.string.envv_unable_play_video_title).setMessage(R.string.envv_unable_play_video_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).create();

                // The dialog is skipped when the activity is already finishing.
                if(!activity.isFinishing()) {
                    dialog.show();
                }
            }catch (Exception e){
                Toast toast = Toast.makeText(context.getApplicationContext(), R.string.envv_cannot_play_video, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
            return;
        }

        if(mVideoView.isPlaying()){
            pauseVideo();
        }else{
            playVideo();
        }
    }

    /**
     * Null and duplicate listeners are ignored; registered listeners stay across reloads.
     */
    public void addOnPrepareListener(MediaPlayer.OnPreparedListener listener){
        if(listener != null && !mPrepareListener.contains(listener)) {
            mPrepareListener.add(listener);
        }
    }

    public void addOnErrorListener(MediaPlayer.OnErrorListener listener){
        if(listener != null && !mErrorListener.contains(listener)) {
            mErrorListener.add(listener);
        }
    }

    /**
     * A negative ratio throws, 0 disables fitting in onMeasure, and a change triggers a new layout
     * pass.
     */
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0)
            throw new IllegalArgumentException();

        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    /**
     * Shrinks one side so the content area matches mTargetAspect. For 16:9 at 1080x1920 with no
     * padding, the view ratio is 0.5625 and the difference about 2.16, so height becomes about
     * 607. At 2000x1000 the difference is about -0.11, so width becomes 1777. Within 1% nothing
     * changes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int vw = MeasureSpec.getSize(widthMeasureSpec);
            int vh = MeasureSpec.getSize(heightMeasureSpec);
            // Avoids division by zero in the ratio below.
            if(vh <= 0) vh = 1;

            final int horizPadding = getPaddingLeft() + getPaddingRight();
            final int vertPadding = getPaddingTop() + getPaddingBottom();
            vw -= horizPadding;
            vh -= vertPadding;


            double viewAspectRatio = (double) vw / vh;
            double aspectDifference = mTargetAspect / viewAspectRatio - 1;

            if (Math.abs(aspectDifference) < 0.01) {

            } else {
                if (aspectDifference > 0) {
                    vh = (int) (vw / mTargetAspect);

                } else {
                    vw = (int) (vh * mTargetAspect);
                }

                vh += vertPadding;
                // EXACTLY forces the FrameLayout to these sizes; padding is added back, so only
                // the content area follows the ratio.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(vw + horizPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY);
            }

        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private MediaPlayer.OnPreparedListener mOnPrepareListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            onVideoPrepared(mediaPlayer);
        }
    };

    /**
     * After an error the video view is hidden and dropped, polling stops, the seek bar is disabled
     * and zeroed, and the controls stay shown. Play taps then show the failure dialog until
     * setVideoURI or reset reloads.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if(mVideoView != null) mVideoView.setVisibility(INVISIBLE);
            mVideoView = null;
            mMessageHandler.removeMessages(SHOW_PROGRESS);
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updateVideoProgressTime();
            showControls(0);
            return true;
        }
    };

    /**
     * Holds the view weakly so queued messages do not keep it alive. Each message updates progress
     * and reposts itself every 10 ms while video plays; the loop ends on pause.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<EnVideoView> mView;

        MessageHandler(EnVideoView view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            EnVideoView enVideoView = mView.get();
            if (enVideoView == null || enVideoView.mVideoView == null) {
                return;
            }

            enVideoView.updateVideoProgress(enVideoView.mVideoView.getCurrentPosition());
            if(enVideoView.mVideoView.isPlaying()) {
                sendEmptyMessageDelayed(SHOW_PROGRESS, 10);
            }
        }
    }
}
