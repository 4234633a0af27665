/*
 * Links a handle view to one RecyclerView in both directions. attachRecyclerView must run before
 * any touch, because both the list listeners and the drag code read mRecyclerView. Each scroll or
 * layout change recomputes the handle's visibility and vertical offset from the list's scroll
 * range, extent and offset. Dragging maps the finger's height to an adapter position, jumps the
 * list there and moves the handle to match.
 */
package com.galvolix.mediapicker.view.widget.recyclerfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.mediapicker.R;

/**
 * A draggable handle beside a RecyclerView. It follows the list's scroll position, shows only
 * while the list can scroll, and dragging it scrolls the list to the matching row. The handle
 * touch listener sees each touch first; returning false leaves the drag to the scroller.
 */
public class RecyclerFastScroller extends FrameLayout {

    private final View mHandle;
    /**
     * 48 dp in pixels; the handle's travel is the view's height minus this.
     */
    private final int mHandleHeight;
    private RecyclerView mRecyclerView;
    private OnTouchListener mOnHandleTouchListener;

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        int handleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        mHandle = new View(context);
        mHandle.setBackgroundColor(ContextCompat.getColor(context, R.color.mpick_colorAccent));
        // Pinned to the top right corner; its vertical position comes only from translationY.
        addView(mHandle, new LayoutParams(handleWidth, mHandleHeight, Gravity.END | Gravity.TOP));
        setBackgroundColor(Color.TRANSPARENT);
        // Hidden until the first update finds more content than fits.
        setVisibility(GONE);
        mHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the outer listener returns true it consumes the event, and the drag code
                // never sees it.
                if (mOnHandleTouchListener != null && mOnHandleTouchListener.onTouch(v, event)) {
                    return true;
                }
                return onHandleTouch(event);
            }
        });
    }

    public void setOnHandleTouchListener(OnTouchListener listener) {
        mOnHandleTouchListener = listener;
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                updateHandle();
            }
        });
        // A layout change, such as new data or a resize, can change the range without any scroll,
        // hence the second listener.
        recyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                updateHandle();
            }
        });
    }

    private void updateHandle() {
        int range = mRecyclerView.computeVerticalScrollRange();
        int extent = mRecyclerView.computeVerticalScrollExtent();
        // When everything fits there is nothing to scroll, so the whole scroller hides.
        if (range <= extent) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Example: range 2000, extent 500 and offset 750 give 0.5, so in a 1048-pixel-tall
        // scroller with a 48-pixel handle the handle sits 500 pixels down.
        float fraction = mRecyclerView.computeVerticalScrollOffset() / (float) (range - extent);
        mHandle.setTranslationY(fraction * (getHeight() - mHandleHeight));
    }

    private boolean onHandleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
            if (adapter == null || adapter.getItemCount() == 0) {
                // An empty list still consumes the touch, so the gesture keeps coming here.
                return true;
            }
            // Raw screen y, minus the scroller's top, minus half the handle, so the finger holds
            // the handle by its middle.
            float y = event.getRawY() - getLocationOnScreenY() - mHandleHeight / 2f;
            // Clamped to 0..1; the max with 1 avoids dividing by zero when the scroller is no
            // taller than the handle.
            float fraction = Math.max(0f, Math.min(1f, y / Math.max(1, getHeight() - mHandleHeight)));
            // Example: a fraction of 0.5 with 101 items scrolls to position 50; the last item is
            // reached only at fraction 1.
            int position = Math.round(fraction * (adapter.getItemCount() - 1));
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            // Offset 0 puts the row at the top, whereas scrollToPosition only brings it into view.
            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
            } else {
                mRecyclerView.scrollToPosition(position);
            }
            // Places the handle under the finger at once, using the same fraction as the jump.
            mHandle.setTranslationY(fraction * (getHeight() - mHandleHeight));
            return true;
        }
        // Up and cancel are consumed as well, ending the drag here; any other action returns
        // false.
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    private int getLocationOnScreenY() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location[1];
    }
}
