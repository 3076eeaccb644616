package com.draletix.mobile.ui.flow;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.draletix.mobile.ui.flow.Preconditions.checkNotNull;

/**
 * The navigation history of the app. Each change is handed to the dispatcher one at a time;
 * changes asked for while one is still running wait for it to finish.
 */
public final class FlowManager {

    /**
     * Name under which {@link FlowDelegate#getSystemService} hands out the manager.
     */
    public static final String SERVICE_NAME = "flow.FlowManager";

    /**
     * How a change moves through the history, and how it is animated.
     */
    public enum AnimationType {
        /** The screen becomes the new root of the history. */
        FORWARD_ANIMATE,
        /** The screen is pushed, sliding in. */
        ADD_LEFT_IN_ANIMATE,
        /** The top screen is popped, sliding out. */
        REMOVE_LEFT_OUT_ANIMATE,
        /** The screen is pushed without a slide. */
        ADD,
        /** The top screen is popped without a slide. */
        REMOVE,
        /** The screen takes the place of the top screen. */
        REPLACE
    }

    public interface Callback {
        /** Called once the change is shown. */
        void onDone();
    }

    /**
     * Shows the changes of the history.
     */
    public interface DispatchChangeHelper {
        void dispatch(FlowHistory history, Callback callback, boolean initial);
    }

    /**
     * The history after a change: all its entries (bottom first), the entry now on top and how it
     * got there.
     */
    public static final class FlowHistory {
        public final List<ScreenFactory> entries;
        public final ScreenFactory step;
        public final AnimationType animationType;

        FlowHistory(List<ScreenFactory> entries, AnimationType animationType) {
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.step = entries.get(entries.size() - 1);
            this.animationType = animationType;
        }
    }

    private static final class Change {
        final ScreenFactory screen;
        final AnimationType animationType;

        Change(ScreenFactory screen, AnimationType animationType) {
            this.screen = screen;
            this.animationType = animationType;
        }
    }

    private final List<ScreenFactory> entries = new ArrayList<>();
    private final ArrayDeque<Change> pending = new ArrayDeque<>();
    private DispatchChangeHelper dispatcher;
    private boolean dispatching;

    private final Callback done = new Callback() {
        @Override
        public void onDone() {
            dispatching = false;
            next();
        }
    };

    FlowManager(ScreenFactory root) {
        entries.add(checkNotNull(root, "Default history may not be null."));
    }

    /**
     * Finds the manager through the context's system services (MainActivity asks its
     * FlowDelegate first).
     */
    public static FlowManager getFlowManager(Context context) {
        return checkNotNull((FlowManager) context.getSystemService(SERVICE_NAME),
                "No FlowManager in context %s", context);
    }

    /**
     * Goes to the screen: a new root for FORWARD_ANIMATE, in place of the top screen for REPLACE,
     * pushed otherwise.
     */
    public void navigateTo(ScreenFactory screen, AnimationType animationType) {
        pending.add(new Change(checkNotNull(screen, "Screen may not be null."), animationType));
        next();
    }

    public void navigateTo(Path path, AnimationType animationType) {
        navigateTo(ScreenFactory.createScreen(path), animationType);
    }

    /**
     * Pops the top screen; does nothing on the root screen.
     */
    public void goBack(AnimationType animationType) {
        pending.add(new Change(null, animationType));
        next();
    }

    /**
     * Sets the dispatcher and shows the current history on it.
     */
    void setDispatcher(DispatchChangeHelper dispatcher) {
        this.dispatcher = checkNotNull(dispatcher, "Dispatcher may not be null.");
        dispatching = true;
        dispatcher.dispatch(new FlowHistory(entries, AnimationType.FORWARD_ANIMATE), done, true);
    }

    private void next() {
        if (dispatching || dispatcher == null) {
            return;
        }
        while (!pending.isEmpty()) {
            Change change = pending.poll();
            if (change.screen == null) {
                if (entries.size() <= 1) {
                    continue;
                }
                entries.remove(entries.size() - 1);
            } else {
                if (change.animationType == AnimationType.FORWARD_ANIMATE) {
                    entries.clear();
                } else if (change.animationType == AnimationType.REPLACE) {
                    entries.remove(entries.size() - 1);
                }
                entries.add(change.screen);
            }
            dispatching = true;
            dispatcher.dispatch(new FlowHistory(entries, change.animationType), done, false);
            return;
        }
    }
}
