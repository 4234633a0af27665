package com.galvolix.videotogif.utils;

import android.view.View;

/**
 * A {@link View.OnClickListener} that prevents accidental double-clicks.
 * <p/>
 * After a click, further clicks are ignored until the bounce interval has passed.
 */
public abstract class DebouncingOnClickListener implements View.OnClickListener {
    /**
     * Static, so one click on any debounced view blocks every debounced listener until the delay
     * passes.
     */
    static boolean enabled = true;

    private long bounceInterval = 200;

    public DebouncingOnClickListener() {

    }

    public DebouncingOnClickListener(long bounceInterval) {
        this.bounceInterval = bounceInterval;
    }

    private static final Runnable ENABLE_AGAIN = new Runnable() {
        @Override
        public void run() {
            enabled = true;
        }
    };

    @Override
    public final void onClick(View v) {
        if (enabled) {
            enabled = false;
            // The re-enable is queued on the clicked view; the default delay is 200 ms.
            v.postDelayed(ENABLE_AGAIN, bounceInterval);
            doClick(v);
        }
    }

    public abstract void doClick(View v);
}
