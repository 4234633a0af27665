/*
 * Stand-in for the native-ad loader library (com.adutils.nativeadloader), an ad service that is not
 * rebuilt here: the frame stays empty, and every load reports failure through the listener given.
 */
package com.adutils.nativeadloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class NativeAdFrameLayout extends FrameLayout {

    public interface NativeAdListener {
        void onLoaded(UnifiedNativeAd unifiedNativeAd);

        void onFail(int errorCode);
    }

    public NativeAdFrameLayout(Context context) {
        super(context);
    }

    public NativeAdFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String adUnitId, final NativeAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void destroy() {}
}
