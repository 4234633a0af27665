/*
 * Scales view dimensions designed for a 1080x1920, 420 dpi reference screen to the current device.
 * init measures screen size, density and orientation into static fields that every size method
 * reads. ResizeAll then walks the view tree below the activity's content view and rescales each
 * view's layout size, margins, padding and text size. init(Activity) must run before ResizeAll
 * because it stores the activity used there, and apply does both in that order.
 */
package com.galvolix.videotrimmer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class Resizer {

    public static void init(Activity act){
        Resizer.act = act;
        init(act.getApplicationContext());
    }
    public static void init(Context context){
        int[] size = getScreenSize(context);
        dev_w = size[0];
        dev_h = size[1];
        dev_dpi  = context.getResources().getDisplayMetrics().densityDpi;
        // This is the inverse density ratio: a 560 dpi device gives 420/560 = 0.75, which offsets
        // its larger pixel ratio.
        ScaleDPI = init_dpi/dev_dpi;
        isPortrait = (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT);
        // A 1440 px wide screen gives 1440/1080 ≈ 1.333, so with the 0.75 density factor
        // sizeX(100) = 100 × 1.333 × 0.75 = 100.
        ScaleX = dev_w/init_w;
        ScaleY = dev_h/init_h;
    }

    private static int[] getScreenSize(Context context){
        int[] res = new int[2];
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        Point p = new Point();
        // If getSize is unavailable at runtime, the size falls back to getWidth and getHeight.
        try {
            d.getSize(p);
        } catch (NoSuchMethodError e) {
            p.x = d.getWidth();
            p.y = d.getHeight();
        }
        res[0] = p.x;
        res[1] = p.y;
        return res;
    }
    private static double ScaleX = 1.0, ScaleY = 1.0;
    private static double ScaleDPI = 1.0;
    /**
     * These defaults equal the reference values, so before init GetAspectRatio returns 1080/1920 =
     * 0.5625.
     */
    private static double dev_w = 1080., dev_h = 1920., dev_dpi = 420.;
    private static boolean isPortrait = true;
    private static final double init_w = 1080.;
    private static final double init_h = 1920.;
    private static final double init_dpi = 420.;
    private static Activity act;

    public static double GetAspectRatio(){
        return dev_w / dev_h;
    }

    public static void apply(Activity act){
        init(act);
        ResizeAll();
    }

    /**
     * In landscape the axes swap, so x is scaled by ScaleY (dev_h/init_h) instead of ScaleX.
     */
    public static double sizeX(double x){
        return x * (isPortrait ? ScaleX : ScaleY) * ScaleDPI;
    }

    public static double sizeY(double y){
        return y * (isPortrait ? ScaleY : ScaleX) * ScaleDPI;
    }

    public static double sizeM(double m){
        // Uses the smaller of the two ratios whatever the orientation.
        return m * Math.min(ScaleX, ScaleY) * ScaleDPI;
    }

    /**
     * Overrides the orientation detected by init until the next init call.
     */
    public static void isPortrait(boolean isPort){
        isPortrait = isPort;
    }

    public static void ResizeView(View v){
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only positive fixed pixel sizes are scaled; MATCH_PARENT, FILL_PARENT, WRAP_CONTENT and
        // zero are left unchanged.
        if(lp.width != ViewGroup.LayoutParams.MATCH_PARENT &&
                lp.width != ViewGroup.LayoutParams.FILL_PARENT &&
                lp.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
                lp.width > 0) {
            lp.width = (int) sizeX(lp.width);
        }
        if(lp.height != ViewGroup.LayoutParams.MATCH_PARENT &&
                lp.height != ViewGroup.LayoutParams.FILL_PARENT &&
                lp.height != ViewGroup.LayoutParams.WRAP_CONTENT &&
                lp.height > 0) {
            lp.height = (int) sizeY(lp.height);
        }
        if(lp instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            // Zero and negative margins keep their value.
            if(m.leftMargin > 0) {
                m.leftMargin = (int) sizeX(m.leftMargin);
            }
            if(m.rightMargin > 0) {
                m.rightMargin = (int) sizeX(m.rightMargin);
            }
            if(m.topMargin > 0) {
                m.topMargin = (int) sizeY(m.topMargin);
            }
            if(m.bottomMargin > 0) {
                m.bottomMargin = (int) sizeY(m.bottomMargin);
            }
            // Copies the scaled left and right margins into start and end on API 17 and later,
            // ignoring any exception.
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    m.setMarginStart(m.leftMargin);
                    m.setMarginEnd(m.rightMargin);
                }
            }catch (Exception ignored){}
        }
        v.setLayoutParams(lp);
        // Padding is scaled unconditionally, so zero padding stays zero.
        v.setPadding((int)sizeX(v.getPaddingLeft()), (int)sizeY(v.getPaddingTop()),
                (int)sizeX(v.getPaddingRight()), (int)sizeY(v.getPaddingBottom()));
        if(v instanceof TextView) {
            TextView t = (TextView)v;
            // The text size is read in pixels, scaled by sizeY, truncated to an int and set back
            // in pixel units.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)sizeY(t.getTextSize()));
        }
    }

    public static void ResizeAll(){
        // act must already have been set by init(Activity) or apply.
        View v = act.getWindow().getDecorView().findViewById(android.R.id.content);
        ResizeAll(v);
    }

    public static void ResizeAll(View v){
        ResizeViewAndChildren(v);
    }

    /**
     * Each call rescales the values already present, so running it twice on the same tree
     * compounds the scaling.
     */
    public static void ResizeViewAndChildren(View v){
        ResizeView(v);
        if(v instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)v;
            for(int i = 0; i < vg.getChildCount(); i++){
                ResizeViewAndChildren(vg.getChildAt(i));
            }
        }
    }
}
