package com.draletix.mobile.ui.flow;

import android.view.View;

/**
 * Ties a screen's view to its history entry: bound when the view is shown for the entry, unbound
 * when the entry leaves the history.
 */
public interface ViewBinder {

    void bind(View view);

    void unbind(View view);
}
