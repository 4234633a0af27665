/*
 * Fills MainActivity's nativeAd and removeAdView fields from the views with ids native_content and
 * remove_ad, throwing if either is missing or of another type. unbind sets both fields back to
 * null. The one-argument constructor searches the window's decor view, and a second unbind throws
 * IllegalStateException.
 */
package com.galvolix.videotogif.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.adutils.nativeadloader.NativeAdFrameLayout;
import com.galvolix.inappbillingadfree.RemoveAdView;
import com.galvolix.videotogif.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.nativeAd = Utils.findRequiredViewAsType(source, R.id.native_content, "field 'nativeAd'", NativeAdFrameLayout.class);
    target.removeAdView = Utils.findRequiredViewAsType(source, R.id.remove_ad, "field 'removeAdView'", RemoveAdView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nativeAd = null;
    target.removeAdView = null;
  }
}
