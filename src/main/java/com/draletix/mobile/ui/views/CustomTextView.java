/*
 * Draws a TextView's text, optionally with a black outline. When stroke is on, onDraw first draws
 * the text layout again with a wide stroke at the same place TextView puts it. The normal draw
 * then paints over that outline.
 */
package com.draletix.mobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView that can draw its text with a dark outline around the letters (setStroke).
 */
public class CustomTextView extends TextView {

    private boolean stroke;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (stroke && layout != null) {
            // The outline is the text drawn once more with a wide stroke, under the normal text.
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            // The outline is an eighth of the text size, half of it outside the letter edges. At
            // 40px text it is 5px, or 2.5px beyond each edge.
            paint.setStrokeWidth(getTextSize() / 8f);
            paint.setColor(Color.BLACK);
            canvas.save();
            // This offset matches where TextView places the layout: compound left padding, top
            // padding, plus the vertical-gravity offset. Without it, the outline would not line up
            // with the letters.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + verticalOffset(layout));
            layout.draw(canvas);
            canvas.restore();
            // The paint is shared with TextView's own drawing, so the style must go back to FILL.
            // Otherwise the normal pass would draw outlines as well.
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }

    private int verticalOffset(Layout layout) {
        int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int free = box - layout.getHeight();
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        if (free <= 0 || gravity == Gravity.TOP) {
            return 0;
        }
        // For height 100, paddings 10 and 10, and a 50px layout: box 80, free 30. Bottom gravity
        // gives 30, any other non-top gravity gives 15, and text taller than the box gives 0.
        return gravity == Gravity.BOTTOM ? free : free / 2;
    }
}
