package com.draletix.mobile.ui.flow;

import android.content.Context;
import android.view.ViewGroup;

import com.draletix.mobile.ui.flow.FlowManager;

/**
 * Gives a ViewChanger the container view and its current child so it can read them and replace
 * them.
 */
public interface Dispatcher extends FlowManager.DispatchChangeHelper {

    Context getContext();

    /**
     * Convenience method used to access the screen's child container.
     */
    ViewGroup getContainerView();

    /**
     * Access to the current view appearing in the container.
     */
    ViewGroup getCurrentChild();

    /**
     * Executes the logic necessary to change screens.
     *
     * @param stepHistory Information about the incoming screen.
     * @param callback    Notified when the screen change is complete.
     * @param initial     Whether this is the initial change.
     */
    @Override
    void dispatch(FlowManager.FlowHistory stepHistory, FlowManager.Callback callback, boolean initial);
}
