/*
 * Watches a layout's global layout passes and, when the window's visible height changes, animates
 * the layout's height to match. The layout shrinks when the soft keyboard covers more than a
 * quarter of the screen and returns to full height otherwise. attach registers the listener and
 * captures the view's layout params, which both the listener and ResizeAnimation change; detach
 * unregisters the listener and clears both references. On each frame the animation writes
 * interpolated sizes into those shared params and requests a new layout.
 */
package com.draletix.mobile.common;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zhy.autolayout.AutoRelativeLayout;

public class KeyboardResizer {
    private static final int ANIMATION_DURATION = 300;

    private View rootView;
    /**
     * Starts at 0, so the first layout pass with a non-zero visible height runs the adjustment.
     */
    private int lastVisibleHeight;
    private AutoRelativeLayout.LayoutParams layoutParams;

    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Skips a callback that arrives after detach has cleared the view.
            if (rootView == null) {
                return;
            }

            adjustLayoutForKeyboard();
        }
    };

    /**
     * The view's layout params must be AutoRelativeLayout.LayoutParams, which holds when its
     * parent is an AutoRelativeLayout; otherwise the cast throws.
     */
    public void attach(AutoRelativeLayout rootView) {
        this.rootView = rootView;
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        layoutParams = (AutoRelativeLayout.LayoutParams) this.rootView.getLayoutParams();
    }

    public void detach() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            rootView = null;
            layoutParams = null;
        }
    }

    private void adjustLayoutForKeyboard() {
        int visibleHeight = getVisibleHeight();
        // Returning on an unchanged height matters because each resize causes more layout passes,
        // which call this method again.
        if (visibleHeight == lastVisibleHeight) {
            return;
        }

        final int rootViewHeight = rootView.getRootView().getHeight();
        final int heightDifference = rootViewHeight - visibleHeight;
        // a difference over a quarter of the screen means the soft keyboard is shown
        if (heightDifference > rootViewHeight / 4) {
            // Example: root height 1920 and visible height 1000 give a difference of 920, which
            // exceeds 480, so the height becomes 1000.
            layoutParams.height = rootViewHeight - heightDifference;

            ResizeAnimation anim = new ResizeAnimation(layoutParams.width, rootViewHeight,
                    layoutParams.width, layoutParams.height);
            rootView.startAnimation(anim);
        } else {
            // Animates from the current height back to the full root height.
            int oldHeight = layoutParams.height;
            layoutParams.height = rootViewHeight;

            ResizeAnimation anim = new ResizeAnimation(layoutParams.width, oldHeight,
                    layoutParams.width, layoutParams.height);
            rootView.startAnimation(anim);
        }

        lastVisibleHeight = visibleHeight;
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        // The visible frame leaves out the part of the window covered by the keyboard and system
        // bars.
        rootView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    /**
     * Interpolates linearly: halfway through a change from 1920 to 1000, the height is 1460.
     */
    public class ResizeAnimation extends Animation {
        private float toHeight;
        private float toWidth;

        private float fromHeight;
        private float fromWidth;

        public ResizeAnimation(float fromWidth, float fromHeight, float toWidth, float toHeight) {
            this.toHeight = toHeight;
            this.toWidth = toWidth;
            this.fromHeight = fromHeight;
            this.fromWidth = fromWidth;

            setDuration(ANIMATION_DURATION);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float height =
                    (toHeight - fromHeight) * interpolatedTime + fromHeight;
            float width = (toWidth - fromWidth) * interpolatedTime + fromWidth;

            // Frames that run after detach skip the update, since the params have been cleared.
            if (rootView != null) {
                layoutParams.height = (int) height;
                layoutParams.width = (int) width;
                rootView.requestLayout();
            }
        }
    }
}
