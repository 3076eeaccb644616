/*
 * Lets the user drag one marked child sideways and reports the drag to listeners. On touch down
 * inside that child, the layout intercepts the gesture and starts a slide. Each move asks the
 * DirectionalSlider for progress and the matching offset, and the DefaultRenderer applies it.
 * Release or cancel reports whether the child still lies inside the layout's width, then animates
 * it back and reports the reset. The renderer, slider and child id must all be set, and the layout
 * enabled, before a slide can start.
 */
package com.draletix.mobile.ui.views.slidetounlock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draletix.mobile.ui.views.slidetounlock.renderer.DefaultRenderer;
import com.draletix.mobile.ui.views.slidetounlock.slider.DirectionalSlider;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide-to-unlock container: a drag that starts on the child named by setChildId moves that child
 * along the slider's direction. On release the listeners hear the completion with the last
 * progress, and the child slides back to its start. Disabled, it ignores touches.
 */
public class SlideLayout extends FrameLayout {

    private final List<SlideListener> listeners = new ArrayList<>();
    private final Rect hitRect = new Rect();
    private DefaultRenderer renderer;
    private DirectionalSlider slider;
    /**
     * Until setChildId runs, findViewById finds no child, so no slide can start.
     */
    private int childId = NO_ID;
    private boolean sliding;
    /**
     * Only horizontal movement counts; progress comes from the x distance since this point.
     */
    private float downX;
    private float lastPercentage;

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(DefaultRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSlider(DirectionalSlider slider) {
        this.slider = slider;
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    public void addSlideListener(SlideListener listener) {
        listeners.add(listener);
    }

    public void removeSlideListener(SlideListener listener) {
        listeners.remove(listener);
    }

    /**
     * Progress of the current or last slide, from 0 to 1; it keeps the released value until the
     * next slide starts.
     */
    public float getLastPercentage() {
        return lastPercentage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes the gesture from the child only when it begins on that child; the following events
        // then go to onTouchEvent.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && startsOnChild(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View child = findViewById(childId);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a touch elsewhere leaves the gesture to other views.
                if (!startsOnChild(event)) {
                    return false;
                }
                sliding = true;
                downX = event.getX();
                lastPercentage = 0f;
                // Iterates over a copy so a listener may add or remove listeners from inside its
                // callback.
                for (SlideListener l : new ArrayList<>(listeners)) {
                    l.onSlideStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (sliding) {
                    // Example: a 500 px layout without padding and a 100 px child leave 400 px of
                    // travel, so a 200 px forward drag gives 0.5 and an offset of 200.
                    lastPercentage = slider.getPercentage(this, child, event.getX() - downX);
                    renderer.renderChanged(child, slider.getOffset(this, child, lastPercentage));
                    for (SlideListener l : new ArrayList<>(listeners)) {
                        l.onSlideChanged(this, lastPercentage);
                    }
                }
                return sliding;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!sliding) {
                    return false;
                }
                sliding = false;
                child.getHitRect(hitRect); // includes the translation
                // True when the translated child still fits between the layout's left and right
                // edges.
                boolean entireViewIsVisible = hitRect.left >= 0 && hitRect.right <= getWidth();
                for (SlideListener l : new ArrayList<>(listeners)) {
                    l.onSlideCompleted(this, entireViewIsVisible);
                }
                // The reset listeners run only after the renderer's return animation ends, not at
                // release.
                renderer.renderReset(child, new Runnable() {
                    @Override
                    public void run() {
                        for (SlideListener l : new ArrayList<>(listeners)) {
                            l.onSlideReset(SlideLayout.this);
                        }
                    }
                });
                return true;
            default:
                return sliding;
        }
    }

    private boolean startsOnChild(MotionEvent event) {
        View child = findViewById(childId);
        if (!isEnabled() || child == null || renderer == null || slider == null) {
            return false;
        }
        child.getHitRect(hitRect);
        // Coordinates are cut to whole pixels for the Rect test.
        return hitRect.contains((int) event.getX(), (int) event.getY());
    }
}
