package com.draletix.mobile.ui.views.slidetounlock;

/**
 * Hears a SlideLayout's slide: started on touch down on the slid child, changed while it moves,
 * completed on release, reset once the child is back at its start.
 */
public interface SlideListener {
    void onSlideStarted(SlideLayout view);

    void onSlideReset(SlideLayout view);

    void onSlideChanged(SlideLayout view, float percentage);

    void onSlideCompleted(SlideLayout view, boolean entireViewIsVisible);
}
