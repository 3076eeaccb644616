package com.draletix.mobile.ui.pathview;

/**
 * A view that gets the first chance at the back key.
 */
public interface AnimatedFlowView {
    /**
     * @return true if the back press was handled here.
     */
    boolean onBackPressed();
}
