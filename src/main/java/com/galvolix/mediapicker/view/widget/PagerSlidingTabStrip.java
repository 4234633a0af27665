/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager needs a pager that already has its
 * adapter; it registers a page listener and builds one equal-width tab per page title. Scroll
 * callbacks store the page and fraction and then redraw, so onDraw slides the underline between
 * two tabs. A page selection also dims every tab but the current one and scrolls the strip to it.
 * After the adapter's pages change, notifyDataSetChanged must be called to rebuild the tabs.
 */
package com.galvolix.mediapicker.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab row for a ViewPager: one tab per page title, an underline under the current page, and a
 * tap on a tab reports it to the OnTabClickListener before the pager moves there.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    /**
     * The underline's thickness in pixels, converted from 3 dp once at construction.
     */
    private final int mIndicatorHeight;
    private ViewPager mPager;
    private OnTabClickListener mOnTabClickListener;
    /**
     * The page the underline starts from; mCurrentOffset holds how far, from 0 to 1, it has moved
     * toward the next page.
     */
    private int mCurrentPosition;
    private float mCurrentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport lets the weighted tabs stretch across the full width when they fit.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Layouts skip onDraw unless this flag is cleared, and the underline is drawn there.
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        mIndicatorPaint.setColor(Color.WHITE);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mOnTabClickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The tabs come from the adapter's titles, so the adapter must be present here; a later
        // adapter swap is not followed.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every frame of a swipe. Example: position 1 and offset 0.25 means a
                // quarter of the way from page 1 to page 2.
                mCurrentPosition = position;
                mCurrentOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                mCurrentOffset = 0;
                // Only a selection restyles the tabs, so during a drag the old tab stays bright
                // until the new page is chosen.
                updateTabStyles();
                View tab = mTabsContainer.getChildAt(position);
                if (tab != null) {
                    // Scrolls so the chosen tab's left edge sits at the strip's left edge, as far
                    // as the scroll range allows.
                    smoothScrollTo(tab.getLeft(), 0);
                }
                invalidate();
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Removes and rebuilds every tab, which also recreates their click listeners and styles.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        // Reads the pager's current page so the underline and styles match before any page
        // callback arrives.
        mCurrentPosition = mPager.getCurrentItem();
        updateTabStyles();
    }

    /**
     * Each click listener captures its position, so the tabs must be rebuilt whenever pages are
     * added or removed.
     */
    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setAllCaps(true);
        tab.setTextColor(Color.WHITE);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        tab.setPadding(padding, 0, padding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before setCurrentItem, so the pager still shows the old page
                // when it is called.
                if (mOnTabClickListener != null) {
                    mOnTabClickListener.onTabClick(position);
                }
                mPager.setCurrentItem(position);
            }
        });
        // A width of zero with weight 1 gives every tab an equal share of the strip.
        mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            // The current tab is fully opaque and the others are at 70 percent.
            mTabsContainer.getChildAt(i).setAlpha(i == mCurrentPosition ? 1f : 0.7f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before any tabs exist, or when the position lies beyond them, no underline is drawn.
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        if (mCurrentOffset > 0f && next != null) {
            // Example: if the current tab spans 0 to 100, the next spans 100 to 200 and the offset
            // is 0.25, the underline is drawn from 25 to 125.
            left += (next.getLeft() - left) * mCurrentOffset;
            right += (next.getRight() - right) * mCurrentOffset;
        }
        int height = getHeight();
        // The rectangle uses content coordinates, like the tab bounds, so the underline scrolls
        // along with the tabs.
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
    }
}
