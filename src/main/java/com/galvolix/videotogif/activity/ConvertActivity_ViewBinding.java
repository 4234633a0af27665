/*
 * Wires ConvertActivity's eight view fields to views found by id under a root view, and later
 * clears them. The one-argument constructor uses the window's decor view as that root. The
 * two-argument constructor does the lookups, and unbind nulls the same fields so the activity no
 * longer holds those views.
 */
package com.galvolix.videotogif.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.envideoview.EnVideoView;
import com.galvolix.videotogif.R;

public class ConvertActivity_ViewBinding implements Unbinder {
  private ConvertActivity target;

  public ConvertActivity_ViewBinding(ConvertActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup uses findRequiredViewAsType, which throws if the id is absent under source or the
   * view is not of the given class. The quoted field name appears in that error message.
   */
  public ConvertActivity_ViewBinding(ConvertActivity target, View source) {
    this.target = target;

    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.layout_surface_view, "field 'mVideoView'", EnVideoView.class);
    target.mSpinnerFrameSize = Utils.findRequiredViewAsType(source, R.id.spinner_frame_size, "field 'mSpinnerFrameSize'", LinearLayout.class);
    target.mSpinnerFrameRate = Utils.findRequiredViewAsType(source, R.id.spinner_frame_rate, "field 'mSpinnerFrameRate'", LinearLayout.class);
    target.mSpinnerQuality = Utils.findRequiredViewAsType(source, R.id.spinner_quality, "field 'mSpinnerQuality'", LinearLayout.class);
    target.mFrameSize = Utils.findRequiredViewAsType(source, R.id.frame_size, "field 'mFrameSize'", TextView.class);
    target.mFrameRate = Utils.findRequiredViewAsType(source, R.id.frame_rate, "field 'mFrameRate'", TextView.class);
    target.mQuality = Utils.findRequiredViewAsType(source, R.id.quality, "field 'mQuality'", TextView.class);
    target.mConvertBtn = Utils.findRequiredViewAsType(source, R.id.btn_convert, "field 'mConvertBtn'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ConvertActivity target = this.target;
    // A second unbind call finds target already null and throws, so each binding can be unbound
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.mSpinnerFrameSize = null;
    target.mSpinnerFrameRate = null;
    target.mSpinnerQuality = null;
    target.mFrameSize = null;
    target.mFrameRate = null;
    target.mQuality = null;
    target.mConvertBtn = null;
  }
}
