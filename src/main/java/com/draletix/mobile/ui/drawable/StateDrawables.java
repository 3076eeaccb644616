package com.draletix.mobile.ui.drawable;

import android.graphics.drawable.Drawable;

/**
 * Interface that holds a drawable for each state.
 */
public interface StateDrawables {

    /**
     * Each getter supplies the drawable for one view state in SelectorDrawables.
     */
    Drawable getNormalDrawable();

    Drawable getPressedDrawable();

    Drawable getDisabledDrawable();

    Drawable getSelectedDrawable();

}
