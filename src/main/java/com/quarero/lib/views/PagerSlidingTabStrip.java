/*
 * Draws a horizontal row of equal-width text tabs over a ViewPager, with a 2dp line under the tab
 * of the current page. setViewPager must come first, because every other method reads pager; it
 * registers the inner PageListener and builds the tabs through notifyDataSetChanged. The listener
 * stores the scroll position and offset that onDraw uses to slide the line. On selection it
 * recolours the tabs and scrolls the chosen tab into view. It then forwards every event to the
 * delegate listener when one is set.
 */
package com.quarero.lib.views;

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

import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per page, titled by the adapter's page titles. A tap on a
 * tab selects its page, and an indicator line under the tabs follows the pager's scroll. Page
 * events are passed on to the listener set with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds one TextView per page in page order, so a child's index equals its page position;
     * onDraw and updateTabColors both depend on this.
     */
    public LinearLayout tabsContainer;
    public ViewPager pager;
    public ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * Page index and the fraction (from 0 up to but not including 1) scrolled toward the next
     * page. onPageScrolled writes them and onDraw reads them.
     */
    public int currentPosition = 0;
    public float currentPositionOffset = 0f;
    public int selectedColor = Color.parseColor("#000000");
    public int normalColor = Color.parseColor("#B2B2B2");
    public Paint indicatorPaint = new Paint();
    public int indicatorHeight;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to the strip's full width so the weighted tabs can
        // share it, and setWillNotDraw(false) ensures onDraw runs to paint the indicator.
        setFillViewport(true);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Converts 2dp to pixels; for example, at density 3.0 this gives 6px.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        indicatorPaint.setColor(selectedColor);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new PageListener());
        // Must come after pager is assigned, because it reads the adapter from it.
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        // With no adapter the count is 0, so the container stays empty and onDraw returns early.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so that each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the width equally; for example, three tabs on a 900px
            // strip get 300px each.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Resynced here because the pager may already be on a page other than 0 before the tabs
        // exist.
        currentPosition = pager.getCurrentItem();
        updateTabColors();
    }

    public void updateTabColors() {
        // Reads the pager's current item rather than taking a position, so the colours are also
        // correct when this is called outside a selection event.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(
                    i == pager.getCurrentItem() ? selectedColor : normalColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabsContainer.getChildCount() == 0) {
            return;
        }
        // The line sits under the current tab, moved toward the next one by the scroll offset.
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // With offset 0.25 from tab 0 (0..300) toward tab 1 (300..600), left becomes 0 + 0.25*300
        // = 75 and right becomes 300 + 0.25*300 = 375. The last tab has no next tab, so the offset
        // is ignored there.
        if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left = left + currentPositionOffset * (next.getLeft() - left);
            right = right + currentPositionOffset * (next.getRight() - right);
        }
        // Paints a band indicatorHeight tall along the bottom edge of the strip.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    public class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // Redraws on every scroll step so that the line tracks the drag.
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateTabColors();
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // Brings the selected tab's left edge to the strip's left edge, as far as the
                // scroll range allows.
                smoothScrollTo(tab.getLeft(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
