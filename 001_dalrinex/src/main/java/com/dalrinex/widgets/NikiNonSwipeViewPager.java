/*
 * Extends ViewPager so that swipes change pages only after setPagingEnabled(true); until then both
 * touch handlers return false.
 */
package com.dalrinex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NikiNonSwipeViewPager extends ViewPager {

    private boolean pagingEnabled = false;

    public NikiNonSwipeViewPager(Context context) { super(context); }
    public NikiNonSwipeViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits before the superclass sees the event, so a disabled pager neither scrolls
        // nor consumes the touch.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves touches with the child pages instead of claiming them as a swipe.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
