/*
 * Declares two no-argument callbacks, onShow and onHide, for implementers to fill in.
 */
package com.draletix.mobile.ui.listener;

public interface ScreenListener {
    void onShow();

    void onHide();
}
