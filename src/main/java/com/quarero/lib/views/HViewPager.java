/*
 * ViewPager whose swiping can be switched off with the scrollable flag. While the flag is off, the
 * pager reports no horizontal scroll, never intercepts touches and handles none. Touches therefore
 * reach children untouched and are passed back up to the parent.
 */
package com.quarero.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 屏蔽滑动事件
 */
public class HViewPager extends ViewPager {

    public boolean scrollable = true;

    public HViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scrollable) {
            return super.canScrollHorizontally(direction);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollable) {
            // Exceptions thrown by the base ViewPager during touch handling are swallowed and
            // treated as not intercepted.
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollable) {
            try {
                // Here too a base-class exception is swallowed and the event counts as unhandled.
                return super.onTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The flag is read on every event, so a change applies from the next touch, and the current
     * page stays as it is.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
