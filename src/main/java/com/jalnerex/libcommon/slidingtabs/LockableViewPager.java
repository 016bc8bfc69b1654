/*
 * Extends ViewPager so that each programmatic page change and each drag start is checked against a
 * pluggable TabDelegate, and refused selections are reported back to it. Without a delegate, every
 * page counts as enabled and nothing is reported. The delegate can be swapped at any time, and
 * each check reads it afresh.
 */
package com.jalnerex.libcommon.slidingtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that does not move to a page that its delegate disables, neither by
 * setCurrentItem nor by a swipe.
 */
public class LockableViewPager extends ViewPager {
    public interface TabDelegate {
        boolean isPageEnabled(int pageIndex);

        void onFailedPageSelectionAttempt();
    }

    private TabDelegate mTabDelegate;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabDelegate(TabDelegate tabDelegate) {
        mTabDelegate = tabDelegate;
    }

    public boolean isPageEnabled(int pageIndex) {
        return mTabDelegate == null || mTabDelegate.isPageEnabled(pageIndex);
    }

    public void onFailedPageSelectionAttempt() {
        if (mTabDelegate != null) {
            mTabDelegate.onFailedPageSelectionAttempt();
        }
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Both setCurrentItem overloads end here, so the one-argument form is checked too. A
        // refused item leaves the current page and its scroll position untouched.
        if (!isPageEnabled(item)) {
            onFailedPageSelectionAttempt();
            return;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * A swipe may end on either neighbour, so it starts only when both are enabled.
     */
    private boolean canSwipe() {
        int current = getCurrentItem();
        // Indices past either end are passed to the delegate as they are: on page 0 it is asked
        // about -1. GenresTabDelegate enables -1 only while a genre is selected.
        return isPageEnabled(current - 1) && isPageEnabled(current + 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When canSwipe is false, the && short-circuits and super never sees the event, so neither
        // this pager nor its touch handling starts a drag.
        return canSwipe() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe() && super.onTouchEvent(event);
    }
}
