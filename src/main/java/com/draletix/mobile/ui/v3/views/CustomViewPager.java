/*
 * A ViewPager whose swiping can be switched off and whose page changes always animate over a fixed
 * time. The touch overrides check pagingEnabled before handing events to ViewPager. initScroller,
 * run from both constructors, uses reflection to swap the pager's scroller for
 * ScrollerWithDuration.
 */
package com.draletix.mobile.ui.v3.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.draletix.util.AppLog;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
        initScroller();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled, this returns false, so touches are not intercepted and reach
        // child views. If ViewPager throws while paging is enabled, the exception is logged and
        // true is returned.
        if (pagingEnabled) {
            try{
                return super.onInterceptTouchEvent(event);
            }catch(Exception e){
                AppLog.debug(e);
            }
        }

        return pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same pattern: when disabled, the event is reported as not handled; an exception while
        // enabled is logged and true is returned.
        if (pagingEnabled) {
            try{
                return super.onTouchEvent(event);
            }catch(Exception e){
                AppLog.debug(e);
            }

        }

        return pagingEnabled;
    }

    // Replaces the pager's private scroller so that page changes use a fixed duration.
    private void initScroller()
    {
        try
        {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            ScrollerWithDuration scroller = new ScrollerWithDuration(getContext());
            // If the field lookup or assignment fails, the stack trace is printed and the pager
            // keeps its default scroller.
            scrollerField.set(this, scroller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isPagingEnabled() {
        return this.pagingEnabled;
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }

    public class ScrollerWithDuration extends Scroller
    {
        public ScrollerWithDuration(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // Whatever duration the caller asks for is replaced by 500 ms, eased by the
            // DecelerateInterpolator passed in the constructor.
            super.startScroll(startX, startY, dx, dy, 500);
        }
    }

}
