/*
 * Clips the drawn image to a rounded rectangle that fills the view. The outline is rebuilt on each
 * size change and reused by every draw. The corner radius is a tenth of the shorter side, so a
 * 200×100 view gets a radius of 10 px.
 */
package com.draletix.mobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that clips its image to a rectangle with rounded corners (a tenth of the shorter side).
 */
public class RoundCornerImageView extends ImageView {

    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = Math.min(w, h) / 10f;
        bounds.set(0, 0, w, h);
        // Reset before adding, otherwise the old outline would stay in the path and the clip would
        // cover both sizes.
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore around the clip so it covers only the image drawing, not anything drawn
        // later on the same canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
