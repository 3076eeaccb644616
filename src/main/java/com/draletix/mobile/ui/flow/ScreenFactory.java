package com.draletix.mobile.ui.flow;

import android.view.View;

import com.draletix.mobile.ui.pathview.FlowPage;

import static com.draletix.mobile.ui.flow.Preconditions.checkNotNull;

/**
 * One entry of the navigation history: the screen's {@link Path} and the {@link ViewBinder} that
 * tells its view when it is shown and when it leaves the history.
 */
public final class ScreenFactory {

    /**
     * Calls the {@link FlowPage} hooks of a screen view; views that are no FlowPage are left alone.
     */
    private static final ViewBinder PAGE_BINDER = new ViewBinder() {
        @Override
        public void bind(View view) {
            if (view instanceof FlowPage) {
                ((FlowPage) view).onFlowShown();
            }
        }

        @Override
        public void unbind(View view) {
            if (view instanceof FlowPage) {
                ((FlowPage) view).onFlowHidden();
            }
        }
    };

    private final Path path;

    private ScreenFactory(Path path) {
        this.path = checkNotNull(path, "Screen path may not be null.");
    }

    public static ScreenFactory createScreen(Path path) {
        return new ScreenFactory(path);
    }

    public Path getPath() {
        return path;
    }

    public ViewBinder getViewBinder() {
        return PAGE_BINDER;
    }
}
