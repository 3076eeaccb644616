package com.draletix.mobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery icon: a white outline with a terminal on the right, filled from the left up to the power
 * percentage in the fill colour.
 */
public class BatteryView extends View {

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float power;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.GREEN);
    }

    /**
     * percent runs from 0 to 100; values outside are clamped.
     */
    public void setPower(float percent) {
        power = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float stroke = Math.max(2f, h / 12f);
        float tip = w / 12f;
        float half = stroke / 2f;
        outlinePaint.setStrokeWidth(stroke);

        rect.set(half, half, w - tip - half, h - half);
        canvas.drawRoundRect(rect, stroke, stroke, outlinePaint);

        float inset = stroke * 1.5f;
        float right = inset + (w - tip - 2 * inset) * power / 100f;
        rect.set(inset, inset, right, h - inset);
        canvas.drawRect(rect, fillPaint);

        // The terminal is a solid stub in the outline colour.
        outlinePaint.setStyle(Paint.Style.FILL);
        rect.set(w - tip, h / 3f, w, h * 2f / 3f);
        canvas.drawRect(rect, outlinePaint);
        outlinePaint.setStyle(Paint.Style.STROKE);
    }
}
