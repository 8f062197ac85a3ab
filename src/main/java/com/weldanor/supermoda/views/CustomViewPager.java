package com.weldanor.supermoda.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, while a page's web panel shows.
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private boolean firstLayout = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs first so the pages are laid out before the opening page is reported.
        super.onLayout(changed, l, t, r, b);
        // This ViewPager does not report the page it opens on, so the listener hears of it here,
        // as scrolled with no offset, once.
        if (firstLayout) {
            // Cleared before the call, so later layouts never report again.
            firstLayout = false;
            onPageScrolled(getCurrentItem(), 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off the pager handles no touch itself.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves every gesture with the children, such as the web panel, instead
        // of the pager taking swipes.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
