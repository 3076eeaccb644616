/*
 * Draws a ring spinner inside the largest centred square. While animating, one repeating
 * ValueAnimator drives startAngle and currentSweepAngle, and onDraw reads both. The animator
 * exists only while the view is attached and animation is on. Attaching and setAnimate(true)
 * create it, and detaching and setAnimate(false) drop it. With animation off the ring is drawn
 * closed.
 */
package com.draletix.mobile.ui.views.circularprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate spinner: while animating, an arc turns round the ring and its sweep grows and
 * shrinks. When the animation is turned off the ring is drawn whole, as a finished state.
 */
public class CircularProgressView extends View {

    /**
     * The drawn arc is MIN_SWEEP plus currentSweepAngle, so it spans 15° to 300°.
     */
    private static final float MIN_SWEEP = 15f;
    private static final float MAX_SWEEP = 300f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private boolean animate = true;
    private float startAngle;
    /**
     * Degrees beyond MIN_SWEEP, from 0 to 285.
     */
    private float currentSweepAngle;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    /**
     * Sets how far the arc reaches beyond its minimum sweep; a running animation carries on
     * growing from there.
     */
    public void setCurrentSweepAngle(float currentSweepAngle) {
        // Example: 142.5 maps to fraction 142.5 / 285 / 2 = 0.25, a point in the growing half of
        // the cycle that has that same sweep.
        this.currentSweepAngle = Math.max(0f, Math.min(MAX_SWEEP - MIN_SWEEP, currentSweepAngle));
        if (animator != null) {
            animator.setCurrentFraction(this.currentSweepAngle / (MAX_SWEEP - MIN_SWEEP) / 2f);
        }
        invalidate();
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
        if (animate) {
            start();
        } else {
            stop();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animate) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching so no update keeps invalidating a view that is off the
        // window.
        stop();
        super.onDetachedFromWindow();
    }

    private void start() {
        // One animator at a time. An unattached view starts nothing here, and onAttachedToWindow
        // starts it later if animate is still on.
        if (animator != null || !isAttachedToWindow()) {
            return;
        }
        // One turn per cycle; the sweep grows over the first half and shrinks over the second.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                startAngle = (fraction * 360f) % 360f;
                // A triangle wave: fraction 0.25 gives 0.5 and 0.75 also gives 0.5, so the sweep
                // grows then shrinks each turn.
                float wave = fraction < 0.5f ? fraction * 2f : (1f - fraction) * 2f;
                currentSweepAngle = wave * (MAX_SWEEP - MIN_SWEEP);
                invalidate();
            }
        });
        animator.start();
        // Applied after start so the cycle resumes from the present sweep instead of jumping back
        // to the minimum.
        animator.setCurrentFraction(currentSweepAngle / (MAX_SWEEP - MIN_SWEEP) / 2f);
    }

    private void stop() {
        if (animator != null) {
            animator.cancel();
            // Cleared so the next start builds a fresh animator.
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // Example: a 140×100 view has size 100 and a stroke of about 7.1 px.
        float stroke = size / 14f;
        paint.setStrokeWidth(stroke);
        // Inset by half the stroke because strokes straddle the oval's edge; without it the ring
        // would be clipped at the view's bounds.
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        if (animate) {
            canvas.drawArc(oval, startAngle, MIN_SWEEP + currentSweepAngle, false, paint);
        } else {
            canvas.drawOval(oval, paint);
        }
    }
}
