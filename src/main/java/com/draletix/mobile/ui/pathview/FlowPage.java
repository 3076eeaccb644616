package com.draletix.mobile.ui.pathview;

import com.draletix.mobile.ui.flow.FlowManager;

/**
 * A screen view that {@link FramePathContainerView} tells when it is shown and when its screen
 * leaves the history, and asks before the back key pops it.
 */
public interface FlowPage {

    /**
     * How the page comes in.
     */
    FlowManager.AnimationType getFlowEnterDirection();

    /**
     * How the page goes out; the back key pops it with this type.
     */
    FlowManager.AnimationType getFlowExitDirection();

    /**
     * Called once the page has been added to the screen.
     */
    void onFlowShown();

    /**
     * Called when the page's screen leaves the history, before the view is removed.
     */
    void onFlowHidden();

    /**
     * @return false to keep the back key from popping this page; while true, the screen under the
     * page stays attached (invisible) as the page is shown.
     */
    boolean allowsBackNavigation();
}
