/*
 * Draws a centred row of page dots for a ViewPager, with the selected page's dot filled.
 * setViewPager registers a listener that stores the selected position and redraws. onDraw sizes
 * and spaces the dots from the view's size and the adapter's page count.
 */
package com.draletix.mobile.ui.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of the pager, centred in the view; the current page's dot is filled.
 */
public class CirclePageIndicator extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        // The old pager's listener is removed, so that pager no longer moves the dot.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageListener);
        // onPageSelected fires only on later changes, so the starting page is read here.
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // The radius is capped by a third of the height and a third of each dot's share of the
        // width. With width 300, height 30 and 5 pages, the radius is min(10, 20) = 10 and the
        // spacing is 30. x = (300 - 120) / 2 = 90, which puts the dots at 90..210. With 0 pages
        // the loop draws nothing. If currentPage is at or past the count, no dot is filled.
        float radius = Math.min(getHeight() / 3f, getWidth() / (count * 3f));
        float spacing = radius * 3f;
        float x = (getWidth() - spacing * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        strokePaint.setStrokeWidth(radius / 4f);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * spacing, y, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}
