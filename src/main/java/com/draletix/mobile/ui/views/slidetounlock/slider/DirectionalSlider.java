package com.draletix.mobile.ui.views.slidetounlock.slider;

import android.view.View;

/**
 * Turns a horizontal drag into slide progress along one direction. The child can travel the
 * parent's inner width less its own; progress is that travel as a fraction from 0 to 1.
 */
public class DirectionalSlider {

    private final Direction direction;

    public DirectionalSlider(Direction direction) {
        this.direction = direction;
    }

    /**
     * dx is the finger's horizontal move since touch down, in px.
     */
    public float getPercentage(View parent, View child, float dx) {
        float travel = getTravel(parent, child);
        if (travel <= 0) {
            return 0f;
        }
        float moved = direction == Direction.FORWARD ? dx : -dx;
        return Math.max(0f, Math.min(1f, moved / travel));
    }

    /**
     * The child's horizontal offset from its start for the given progress.
     */
    public float getOffset(View parent, View child, float percentage) {
        float offset = percentage * Math.max(0f, getTravel(parent, child));
        return direction == Direction.FORWARD ? offset : -offset;
    }

    private float getTravel(View parent, View child) {
        return parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - child.getWidth();
    }
}
