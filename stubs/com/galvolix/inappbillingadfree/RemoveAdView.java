/*
 * Stand-in for the billing library's "remove ads" button: a plain text button that the screens
 * show while the ad-free item can be bought.
 */
package com.galvolix.inappbillingadfree;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class RemoveAdView extends TextView {

    public RemoveAdView(Context context) {
        this(context, null);
    }

    public RemoveAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Remove ads");
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
