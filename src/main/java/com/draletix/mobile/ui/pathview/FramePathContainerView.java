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
 * The container the screens are shown in. Each history entry keeps its view until the entry leaves
 * the history, but only the shown screen and, while that page keeps it (see
 * {@link FlowPage#allowsBackNavigation}), the screen right under it are attached; the latter is
 * invisible. Every other screen of the history is removed from the container, so that its views
 * drop their observers and timers as they do on detach, and the same view is added again when its
 * screen comes back to one of those two places.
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
    /**
     * The views of that history's entries, bottom first, attached or not.
     */
    private final List<View> pages = new ArrayList<>();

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
                while (pages.size() > stepHistory.entries.size()) {
                    View view = pages.remove(0);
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
     * A page keeps the screen under it when the back key may return to it: it sits on that screen,
     * which it may still act on (its busy state, its listeners, the notifications it posts).
     */
    private static boolean keepsPrevious(View view) {
        return view instanceof FlowPage && ((FlowPage) view).allowsBackNavigation();
    }

    /**
     * Attaches the top page and, when it keeps it, the page under it (invisible), in history
     * order, and removes the other pages from the container; onScreen, still shown while the top
     * page slides in over it, stays.
     */
    private void attachShown(View onScreen) {
        int top = pages.size() - 1;
        int under = top > 0 && keepsPrevious(pages.get(top)) ? top - 1 : top;
        int index = 0;
        for (int i = 0; i <= top; i++) {
            View view = pages.get(i);
            if (i >= under && view.getParent() == null) {
                view.setVisibility(i == top ? VISIBLE : INVISIBLE);
                addView(view, index);
            } else if (i < under && view != onScreen && view.getParent() == this) {
                removeView(view);
            }
            if (view.getParent() == this) {
                index++;
            }
        }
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
     * Going back, the screens shown next are attached before the leaving pages are hidden, so that
     * those may still act on the screen they return to.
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
            while (kept < pages.size() && kept < entries.size() && pageOf(pages.get(kept)).entry == entries.get(kept)) {
                kept++;
            }
            final List<View> leaving = new ArrayList<>(pages.subList(kept, pages.size()));
            pages.subList(kept, pages.size()).clear();
            final View shown = getCurrentChild();
            final View outgoing = leaving.contains(shown) ? shown : null;

            boolean back = animationType == FlowManager.AnimationType.REMOVE
                    || animationType == FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
            final View incoming;
            boolean created = kept < entries.size();
            if (created && !back) {
                // What the new screen cannot keep is removed before it is attached, except the
                // outgoing view, shown while the new one slides in over it.
                hideAll(leaving);
                removeAllBut(leaving, outgoing);
                removeAllBut(pages.subList(0, Math.max(pages.size() - 1, 0)), null);
                incoming = inflate(history.step, getChildCount());
                changeState.bindCurrent(incoming);
                pages.add(incoming);
                attachShown(shown);
            } else {
                if (created) {
                    // The new view goes under the outgoing one, which slides off it.
                    incoming = inflate(history.step, outgoing != null ? indexOfChild(outgoing) : getChildCount());
                    changeState.bindCurrent(incoming);
                    pages.add(incoming);
                } else {
                    incoming = pages.get(kept - 1);
                }
                attachShown(shown);
                hideAll(leaving);
                removeAllBut(leaving, outgoing);
            }
            incoming.setVisibility(VISIBLE);

            final PathContext incomingContext = pageOf(incoming).context;
            for (View view : leaving) {
                if (view != outgoing) {
                    pageOf(view).context.destroyDivergent(incomingContext, contextFactory);
                }
            }
            Runnable finish = new Runnable() {
                @Override
                public void run() {
                    if (outgoing != null) {
                        remove(outgoing, incomingContext);
                    }
                    attachShown(null);
                    // A screen kept under the top one runs on but neither shows nor takes touches.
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

        private void removeAllBut(List<View> views, View except) {
            for (View view : views) {
                if (view != except) {
                    removeView(view);
                }
            }
        }

        /**
         * Hides the leaving pages, top first, before their views are removed.
         */
        private void hideAll(List<View> leaving) {
            for (int i = leaving.size() - 1; i >= 0; i--) {
                hide(leaving.get(i));
            }
        }
    }
}
