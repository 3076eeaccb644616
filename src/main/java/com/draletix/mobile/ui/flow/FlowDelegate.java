package com.draletix.mobile.ui.flow;

import android.content.Intent;
import android.os.Bundle;

import com.draletix.mobile.ui.pathview.GsonParceler;

/**
 * Joins an activity to its {@link FlowManager}: creates the manager, shows its history on the
 * activity's dispatcher and hands the manager out through {@link #getSystemService}.
 */
public final class FlowDelegate {

    /**
     * A flow kept alive across an activity re-creation. The history holds screens with live
     * listeners and views, so it is kept as it is and never parceled.
     */
    public static final class FlowState {
        final FlowManager flow;

        FlowState(FlowManager flow) {
            this.flow = flow;
        }
    }

    private final FlowManager flow;

    private FlowDelegate(FlowManager flow) {
        this.flow = flow;
    }

    /**
     * Takes the flow of the saved state, or a new one whose history is the default screen, and
     * shows its top screen on the dispatcher at once.
     */
    public static FlowDelegate create(FlowState savedState, Intent intent, Bundle savedInstanceState,
                                      GsonParceler parceler, ScreenFactory defaultHistory,
                                      FlowManager.DispatchChangeHelper dispatcher) {
        FlowManager flow = savedState != null ? savedState.flow : new FlowManager(defaultHistory);
        FlowDelegate delegate = new FlowDelegate(flow);
        flow.setDispatcher(dispatcher);
        return delegate;
    }

    /**
     * The flow manager for {@link FlowManager#SERVICE_NAME}; null for every other name.
     */
    public Object getSystemService(String name) {
        return FlowManager.SERVICE_NAME.equals(name) ? flow : null;
    }
}
