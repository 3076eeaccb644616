/*
 * Draws a progress ring in the largest square that fits the view, centred. A faint full ring sits
 * under a white round-capped arc whose sweep is the clamped progress share of 360 degrees.
 */
package com.draletix.mobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress: a faint full ring with the progress drawn over it clockwise from the top.
 */
public class CircleProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.argb(70, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    /**
     * progress runs from 0 to 100; values outside are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // The oval is inset by half the stroke so the stroke stays inside the square. For a
        // 120x200 view: size 120, stroke 10, left 5, top 80 / 2 + 5 = 45, and the oval spans
        // 5..115 by 45..155.
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(oval, trackPaint);
        // An angle of -90 starts at the top, and positive sweeps run clockwise. Progress 25 gives
        // a 90-degree arc from the top to the right-hand side.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint);
    }
}
