package com.draletix.mobile.ui.pathview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravelio.spiderman.R;
import com.draletix.mobile.ui.flow.ContextFactory;
import com.draletix.mobile.ui.flow.Dispatcher;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.flow.PathContext;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.ViewBinder;
import com.draletix.mobile.ui.flow.ViewChanger;

import java.util.ArrayList;
import java.util.List;

/**
 * The container the screens are shown in. Each history entry keeps its view: a pushed screen goes
 * on top of the one below, which stays attached (invisible) with its state and listeners until it
 * is shown again or its entry leaves the history.
 */
public class FramePathContainerView extends FrameLayout implements Dispatcher, AnimatedFlowView {
    private static final long SLIDE_DURATION = 300;

    private final ContextFactory contextFactory = Path.rootFactory();
    private final ViewChanger viewChanger = new PageChanger();
    private PathContext rootContext;
    /**
     * The history last dispatched here.
     */
    private FlowManager.FlowHistory history;

    public FramePathContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ViewGroup getContainerView() {
        return this;
    }

    @Override
    public ViewGroup getCurrentChild() {
        return getChildCount() > 0 ? (ViewGroup) getChildAt(getChildCount() - 1) : null;
    }

    @Override
    public void dispatch(final FlowManager.FlowHistory stepHistory, final FlowManager.Callback callback, boolean initial) {
        history = stepHistory;
        viewChanger.performChange(this, stepHistory, new FlowManager.Callback() {
            @Override
            public void onDone() {
                // The ViewChanger keeps the shown view when the new screen equals it; views of the
                // entries that left the history go all the same.
                while (getChildCount() > stepHistory.entries.size()) {
                    View view = getChildAt(0);
                    hide(view);
                    remove(view, pageOf(getCurrentChild()).context);
                }
                pageOf(getCurrentChild()).entry = stepHistory.step;
                callback.onDone();
            }
        }, initial);
    }

    /**
     * The shown page may handle back itself or keep it; otherwise back pops the top screen with
     * the page's exit type. False when there is nothing to go back to.
     */
    @Override
    public boolean onBackPressed() {
        View top = getCurrentChild();
        if (top instanceof AnimatedFlowView && ((AnimatedFlowView) top).onBackPressed()) {
            return true;
        }
        FlowManager.AnimationType exitType = FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
        if (top instanceof FlowPage) {
            if (!((FlowPage) top).allowsBackNavigation()) {
                return false;
            }
            exitType = ((FlowPage) top).getFlowExitDirection();
        }
        if (history == null || history.entries.size() <= 1) {
            return false;
        }
        FlowManager.getFlowManager(getContext()).goBack(exitType);
        return true;
    }

    /**
     * What a screen view was shown for: its history entry, its context and its binder.
     */
    private static final class Page {
        ScreenFactory entry;
        final PathContext context;
        final ViewBinder binder;

        Page(ScreenFactory entry, PathContext context) {
            this.entry = entry;
            this.context = context;
            this.binder = entry.getViewBinder();
        }
    }

    private static Page pageOf(View view) {
        return (Page) view.getTag(R.id.view_changer_state);
    }

    private void hide(View view) {
        pageOf(view).binder.unbind(view);
    }

    private void remove(View view, PathContext incoming) {
        pageOf(view).context.destroyDivergent(incoming, contextFactory);
        removeView(view);
    }

    /**
     * Inflates the screen's {@link ScreenLayout} in the screen's own context, so that its views
     * find their Path with {@link Path#getPath}.
     */
    private View inflate(ScreenFactory entry, int index) {
        Path path = entry.getPath();
        ScreenLayout layout = path.getClass().getAnnotation(ScreenLayout.class);
        if (layout == null) {
            throw new IllegalArgumentException(path.getClass().getName() + " has no @ScreenLayout");
        }
        if (rootContext == null) {
            rootContext = PathContext.createRoot(getContext());
        }
        PathContext context = PathContext.enterPath(rootContext, path, contextFactory);
        View view = LayoutInflater.from(context).inflate(layout.value(), this, false);
        view.setTag(R.id.view_changer_state, new Page(entry, context));
        addView(view, index);
        return view;
    }

    /**
     * Keeps the views of the entries the new history still starts with, lets the others go (their
     * pages are hidden first) and shows the new top entry, with its own view again when it has one.
     */
    private final class PageChanger extends ViewChanger {
        PageChanger() {
            super(R.id.view_changer_state);
        }

        @Override
        protected void applyTransition(ViewGroup containerView, ChangeState changeState,
                                       FlowManager.AnimationType animationType,
                                       final FlowManager.Callback callback, boolean initialTransition) {
            List<ScreenFactory> entries = history.entries;
            int kept = 0;
            while (kept < getChildCount() && kept < entries.size() && pageOf(getChildAt(kept)).entry == entries.get(kept)) {
                kept++;
            }
            final List<View> leaving = new ArrayList<>();
            for (int i = kept; i < getChildCount(); i++) {
                leaving.add(getChildAt(i));
            }
            View outgoing = leaving.isEmpty() ? null : leaving.get(leaving.size() - 1);
            for (int i = leaving.size() - 1; i >= 0; i--) {
                hide(leaving.get(i));
            }

            boolean back = animationType == FlowManager.AnimationType.REMOVE
                    || animationType == FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
            final View incoming;
            boolean created = kept < entries.size();
            if (created) {
                // Going back, the new view goes under the outgoing one, which slides off it.
                incoming = inflate(history.step, back ? kept : getChildCount());
                changeState.bindCurrent(incoming);
            } else {
                incoming = getChildAt(kept - 1);
            }
            incoming.setVisibility(VISIBLE);

            final PathContext incomingContext = pageOf(incoming).context;
            Runnable finish = new Runnable() {
                @Override
                public void run() {
                    for (View view : leaving) {
                        remove(view, incomingContext);
                    }
                    // Screens under the top one keep running but neither show nor take touches.
                    for (int i = 0; i < getChildCount() - 1; i++) {
                        getChildAt(i).setVisibility(INVISIBLE);
                    }
                    callback.onDone();
                }
            };

            int width = getWidth();
            if (initialTransition || width == 0) {
                finish.run();
            } else if (created && animationType == FlowManager.AnimationType.FORWARD_ANIMATE) {
                incoming.setTranslationX(width);
                incoming.animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(finish);
            } else if (created && animationType == FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE) {
                incoming.setTranslationX(-width);
                incoming.animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(finish);
            } else if (outgoing != null && animationType == FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE) {
                outgoing.animate().translationX(-width).setDuration(SLIDE_DURATION).withEndAction(finish);
            } else {
                finish.run();
            }
        }
    }
}
