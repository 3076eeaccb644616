package com.draletix.mobile.ui.pathview;

import com.google.gson.Gson;

/**
 * The parceler handed to {@link com.draletix.mobile.ui.flow.FlowDelegate}, with the Gson it would
 * write screens with. The history is never written with it: its screens hold live listeners and
 * views, so a flow survives an activity re-creation only as a
 * {@link com.draletix.mobile.ui.flow.FlowDelegate.FlowState}.
 */
public class GsonParceler {
    private final Gson gson;

    public GsonParceler(Gson gson) {
        this.gson = gson;
    }
}
