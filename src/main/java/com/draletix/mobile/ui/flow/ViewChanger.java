/*
 * Coordinates a screen change in a container view. It reads the incoming path and view binder from
 * the history step and keeps per-container state in a view tag. When the container already shows
 * that path, it skips the change; otherwise it records the new path and hands off to the
 * subclass's applyTransition.
 */
package com.draletix.mobile.ui.flow;

import android.view.View;
import android.view.ViewGroup;

import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ViewBinder;

import static com.draletix.mobile.ui.flow.Preconditions.checkNotNull;

public abstract class ViewChanger {
    /**
     * Used as the key for View.setTag(int, Object), which requires an application resource id and
     * otherwise throws IllegalArgumentException.
     */
    private final int tagKey;

    protected ViewChanger(int tagKey) {
        this.tagKey = tagKey;
    }

    /**
     * Updates the change state of {@link Dispatcher#getContainerView} and applies the
     * transition, unless the container already shows the incoming path.
     */
    public final void performChange(Dispatcher dispatcher,
                                    FlowManager.FlowHistory stepHistory,
                                    FlowManager.Callback callback,
                                    boolean initial) {
        View currentChild = dispatcher.getCurrentChild();
        Path nextPath = stepHistory.step.getPath();
        ViewBinder nextViewBinder = stepHistory.step.getViewBinder();

        ViewGroup containerView = dispatcher.getContainerView();
        ChangeState state = getOrCreateState(containerView);
        if (currentChild != null) {
            // If a child is present but no path has been recorded, this throws
            // NullPointerException naming that child.
            Path oldPath = checkNotNull(state.currentPath, "Container view has child %s with no path",
                    currentChild.toString());
            // On the same path, the callback completes at once and the state is left alone, so
            // previous and current do not shift.
            if (oldPath.equals(nextPath)) {
                callback.onDone();
                return;
            }
        }
        // Must run before applyTransition, which reads the shifted state. Example: showing A, then
        // B, leaves previous A and current B.
        state.update(nextPath, nextViewBinder);
        applyTransition(containerView, state, stepHistory.animationType, callback, initial);
    }

    /**
     * Keeps one ChangeState per container, created lazily and stored on the view, so it persists
     * between performChange calls on that container.
     */
    private ChangeState getOrCreateState(ViewGroup containerView) {
        ChangeState changeState = (ChangeState) containerView.getTag(tagKey);
        if (changeState == null) {
            changeState = new ChangeState();
            containerView.setTag(tagKey, changeState);
        }

        return changeState;
    }

    protected abstract void applyTransition(ViewGroup containerView,
                                            ChangeState changeState,
                                            FlowManager.AnimationType ANIMATION_TYPE,
                                            FlowManager.Callback callback,
                                            boolean initialTransition);

    /**
     * State about the current and previous paths.
     */
    public static final class ChangeState {
        private Path previousPath;
        private ViewBinder previousHandler;

        private Path currentPath;
        private ViewBinder currentHandler;

        protected ChangeState() {
        }

        public void update(Path currentPath, ViewBinder currentHandler) {
            previousPath = this.currentPath;
            previousHandler = this.currentHandler;

            this.currentPath = currentPath;
            this.currentHandler = currentHandler;
        }

        public Path getPreviousPath() {
            return previousPath;
        }

        public Path getCurrentPath() {
            return currentPath;
        }

        /**
         * The previous handler is null until update has run twice, so calling this on the first
         * change throws NullPointerException.
         */
        public void unbindPrevious(View view) {
            previousHandler.unbind(view);
        }

        public void bindCurrent(View view) {
            currentHandler.bind(view);
        }
    }

}
