package com.draletix.mobile.ui.views.slidetounlock.renderer;

import android.view.View;

/**
 * Moves the slid child by translation, and slides it back to its start on reset.
 */
public class DefaultRenderer {

    private static final long RESET_DURATION_MS = 200;

    public void renderChanged(View child, float offset) {
        child.animate().cancel();
        child.setTranslationX(offset);
    }

    /**
     * onDone runs once the child is back at its start.
     */
    public void renderReset(View child, Runnable onDone) {
        child.animate().translationX(0f).setDuration(RESET_DURATION_MS).withEndAction(onDone).start();
    }
}
