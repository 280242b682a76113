package com.zenvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging can be switched off; it starts locked, so swiping does nothing until
 * lockSwipe(false).
 */
public class SwipeLockViewPager extends ViewPager {
    private boolean m_swipeLocked = true;

    public SwipeLockViewPager(Context context) {
        super(context);
    }

    public SwipeLockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Short-circuit keeps locked touches away from ViewPager entirely, so no drag state
        // begins.
        return m_swipeLocked == false && super.onTouchEvent(event);
    }

    // Intercept touch events, don't send swipe events to onTouchEvent if swipe locked
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return m_swipeLocked == false && super.onInterceptTouchEvent(event);
    }

    // Reports that the view can't be scrolled horizontally while swipe is locked.
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no scroll lets parent views take horizontal gestures while locked.
        return m_swipeLocked == false && super.canScrollHorizontally(direction);
    }

    public boolean isSwipeLocked() {
        return m_swipeLocked;
    }

    public void lockSwipe(boolean lock) {
        m_swipeLocked = lock;
    }

}
