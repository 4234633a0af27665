/*
 * Sends every click to onViewClick. Because onClick is final, subclasses cannot bypass that.
 */
package listener;

import android.view.View;

/**
 * A click listener whose subclasses handle clicks in {@link #onViewClick(View)}.
 */
public abstract class ViewClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        onViewClick(view);
    }

    public abstract void onViewClick(View view);
}
