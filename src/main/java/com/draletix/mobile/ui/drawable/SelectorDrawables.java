/*
 * Builds a StateListDrawable from the four drawables a StateDrawables supplies, mapping the
 * disabled, selected, not-pressed and pressed states in that order.
 */
package com.draletix.mobile.ui.drawable;

import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;

/**
 * Used to create {@link StateListDrawable}.
 *
 */
public class SelectorDrawables {

    /**
     * Creates a new instance of {@link StateListDrawable}.
     *
     */
    public static StateListDrawable create(StateDrawables stateDrawables) {
        return buildSelector(stateDrawables);
    }

    @NonNull
    private static StateListDrawable buildSelector(StateDrawables stateDrawables) {
        // StateListDrawable uses the first entry whose states all match, so order sets priority.
        // Disabled wins over everything and selected wins over pressed. The pressed entry is
        // reached only when the view is enabled, unselected and pressed.
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                stateDrawables.getDisabledDrawable());

        stateListDrawable.addState(new int[]{android.R.attr.state_selected},
                stateDrawables.getSelectedDrawable());

        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed},
                stateDrawables.getNormalDrawable());

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                stateDrawables.getPressedDrawable());
        return stateListDrawable;
    }
}
