/*
 * Shows one promotional ad in a dialog that either plays a YouTube video or displays an image,
 * with a title, a button label and open and close controls. create asks AppPromoAdManager for the
 * ad to show; when there is none it calls the dismiss listener at once and returns null. Otherwise
 * the constructor inflates the layout in initViews and fills it in updateContent, and show
 * attaches that view. The dialog also observes the owner's lifecycle: it forwards resume and stop
 * to the player while showing and releases the player on destroy. Every dismiss, whether from a
 * button or elsewhere, ends by calling the listener.
 */
package com.galvolix.appspromoad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

public class AppPromoAdDialog extends AlertDialog implements DefaultLifecycleObserver{

    private final PromoAd adData;
    private final OnDismissListener dismissListener;
    /**
     * Kept so the player's ready callback can hand it to loadOrCueVideo.
     */
    private final Lifecycle lifecycle;

    private View rootView;
    private TextView buttonView;
    private TextView titleView;
    private AspectRatioImageView imageView;
    private YouTubePlayerView youTubePlayerView;

    /**
     * Stays null until the player reports ready; show() plays it only when it is already set.
     */
    private YouTubePlayer youTubePlayer;

    protected AppPromoAdDialog(@NonNull Context context,
                               @Nullable PromoAd adData,
                               @NonNull LifecycleOwner lifecycleOwner,
                               @Nullable OnDismissListener onDismiss,
                               boolean cancelable) {
        super(context, promores.Style.promoDialog);
        this.adData = adData;
        this.dismissListener = onDismiss;
        this.lifecycle = lifecycleOwner.getLifecycle();
        // Registering here makes the onResume, onStop and onDestroy overrides below receive the
        // owner's lifecycle events.
        lifecycleOwner.getLifecycle().addObserver(this);
        setCancelable(cancelable);

        // Runs after every field above is assigned, because updateContent reads adData and the
        // dialog's context.
        initViews();
    }

    private void updateContent(){

        // Type 1 takes the video path; any other type is cast to ImagePromoAd and shown as an
        // image.
        if (adData.getType() == 1){
            imageView.setVisibility(View.GONE);
            youTubePlayerView.setVisibility(View.VISIBLE);
            youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(@NonNull YouTubePlayer player) {
                    Logger.log("AppPromoAdDialog", "onReady youTubePlayer");
                    youTubePlayer = player;
                    String videoUrl = adData.getMediaUrl();
                    final String videoId = extractVideoId(videoUrl);
                    if (videoId != null) {
                        // The player may become ready before or after the dialog is shown. If it
                        // is not yet showing, show() later calls play() on the stored player.
                        if (isShowing()) {
                            YouTubePlayerUtils.loadOrCueVideo(player, lifecycle, videoId, 0f);
                        } else {
                            player.cueVideo(videoId, 0f);
                        }
                    }else {
                        // INVISIBLE rather than GONE keeps the player's space in the layout when
                        // the URL yields no video id.
                        youTubePlayerView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }else {
            ImagePromoAd image = (ImagePromoAd) adData;
            youTubePlayerView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Both sides must be positive before dividing, so a zero height never reaches the
            // ratio; for example 1200 by 600 gives 2.0.
            if (image.getWidth() > 0 && image.getHeight() > 0){
                imageView.setAspectRatioEnabled(true);
                imageView.setAspectRatio(((float) image.getWidth()) / ((float)image.getHeight()));
            }else {
                imageView.setAspectRatioEnabled(false);
            }
            com.bumptech.glide.Glide.with(getContext())
                    .load(adData.getMediaUrl())
                    .into(imageView);
        }

        // The language code, such as "en", picks the localized button text and title.
        String language = Locale.getDefault().getLanguage();
        buttonView.setText(adData.getButtonText(language));
        titleView.setText(adData.getTitle(language));
    }

    private static void openUrl(Context context, String url) {
        if (context != null && url != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_DOCUMENT asks the system to open the link as a separate document entry in
            // recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A URL with no app to handle it is only logged, and the click handler still
                // reports the click and dismisses.
                e.printStackTrace();
            }
        }
    }

    private static String extractVideoId(String videoUrl) {
        // The lookbehind needs one of v=, v/, vi=, vi/ or youtu.be/ directly before exactly 11 id
        // characters, so "watch?v=abcdefghijk&t=5" yields "abcdefghijk".
        final String pattern = "(?<=v=|v\\/|vi=|vi\\/|youtu.be\\/)[a-zA-Z0-9_-]{11}";

        final Matcher matcher = Pattern.compile(pattern).matcher(videoUrl);
        // Only the first match is used, and null is returned when no marker is followed by 11
        // allowed characters.
        if (matcher.find()) {
            return matcher.group(0);
        }

        return null;
    }

    @Nullable
    public static AppPromoAdDialog create(
            @NonNull Context context,
            @NonNull LifecycleOwner lifecycleOwner,
            @Nullable OnDismissListener onDismiss) {
        // Checked at run time because the annotation alone does not stop a null argument.
        if (context == null){
            throw new IllegalArgumentException("context should not be null");
        }
        PromoAd data = AppPromoAdManager.getInstance(context).getAdToShow();
        // With no ad, any listener runs at once and null is returned, so the caller's flow
        // continues without a dialog.
        if (data == null){
            if (onDismiss != null) onDismiss.onDismiss();
            return null;
        }
        // Created not cancelable, so back presses and outside touches leave it open and only the
        // buttons close it.
        return new AppPromoAdDialog(context, data, lifecycleOwner, onDismiss, false);
    }

    @Override
    public void dismiss() {
        // The dialog closes before the listener runs, so the listener sees it already dismissed.
        super.dismiss();
        if (dismissListener != null){
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        // Player events are forwarded only while the dialog is visible, so a hidden dialog's
        // player is not resumed.
        if (isShowing()) {
            this.youTubePlayerView.onStateChanged(owner, Lifecycle.Event.ON_RESUME);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        if (isShowing()) {
            this.youTubePlayerView.onStateChanged(owner, Lifecycle.Event.ON_STOP);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // Released whether or not the dialog is showing, since the owner is ending.
        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
    }

    @Override
    public void show() {
        // The layout was inflated without a parent in initViews and is attached only here, just
        // before showing.
        setView(rootView);
        super.show();
        // A player that became ready before the dialog was visible took the cueVideo path, and
        // play() is called on it here.
        if (youTubePlayer != null){
            youTubePlayer.play();
        }
    }

    public void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        rootView = inflater.inflate(promores.Layout.promoDialog, null, false);
        youTubePlayerView = rootView.findViewById(promores.Id.youtubePlayer);
        imageView = rootView.findViewById(promores.Id.image);

        buttonView = rootView.findViewById(promores.Id.button);
        titleView = rootView.findViewById(promores.Id.title);

        rootView.findViewById(promores.Id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(view.getContext(), adData.getLink());
                // The click is reported after the link is launched and before the dialog closes.
                AppPromoAdManager.getInstance(getContext()).onAdClicked();
                dismiss();
            }
        });
        rootView.findViewById(promores.Id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // With no ad data the dialog dismisses itself at once, which also calls the listener.
        if (adData == null){
            dismiss();
        }else {
            updateContent();
        }
    }

    public interface OnDismissListener{
        void onDismiss();
    }
}
