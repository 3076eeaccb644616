/*
 * Wires a ConnectingView's layout children into its fields and click handlers through
 * ButterKnife's Finder. bind looks up each id in source, casts the view to the field's type and
 * assigns it. findRequiredView fails with the quoted description when an id is absent from the
 * layout. nextButton and faqButton also get listeners that forward clicks to onNextClicked and
 * onFaqClicked. unbind nulls the same nine fields, so the target stops holding its views.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.mobile.ui.views.circularprogress.CircularProgressView;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

public class ConnectingView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.ConnectingView>
        implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // One view variable is reused for every lookup, so each button's listener has to be
        // attached right after its own lookup, before view is reassigned.
        view = finder.findRequiredView(source, R.id.backButton, "field 'backButton'");
        target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
        view = finder.findRequiredView(source, R.id.nextButton, "field 'nextButton' and method 'nextButton'");
        target.nextButton = finder.castView(view, R.id.nextButton, "field 'nextButton'");
        // DebouncingOnClickListener ignores a click that lands before the main loop has passed
        // once after an accepted click. A quick double tap therefore reaches onNextClicked only
        // once. The clicked view is passed through unchanged.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View clickedView
            ) {
                target.onNextClicked(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.descLabel, "field 'descLabel'");
        target.descLabel = finder.castView(view, R.id.descLabel, "field 'descLabel'");
        view = finder.findRequiredView(source, R.id.faqButton, "field 'faqButton' and method 'faqButton'");
        target.faqButton = finder.castView(view, R.id.faqButton, "field 'faqButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View clickedView
            ) {
                target.onFaqClicked(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.progressIndicator, "field 'progressIndicator'");
        target.progressIndicator = finder.castView(view, R.id.progressIndicator, "field 'progressIndicator'");
        view = finder.findRequiredView(source, R.id.funTipsLayout, "field 'funTipsLayout'");
        target.funTipsLayout = finder.castView(view, R.id.funTipsLayout, "field 'funTipsLayout'");
        view = finder.findRequiredView(source, R.id.connectingLayout, "field 'connectingLayout'");
        target.connectingLayout = finder.castView(view, R.id.connectingLayout, "field 'connectingLayout'");
        view = finder.findRequiredView(source, R.id.primaryLabel, "field 'primaryLabel'");
        target.primaryLabel = finder.castView(view, R.id.primaryLabel, "field 'primaryLabel'");
        view = finder.findRequiredView(source, R.id.dotsLabel, "field 'dotsLabel'");
        target.dotsLabel = finder.castView(view, R.id.dotsLabel, "field 'dotsLabel'");
    }

    /**
     * Clears the same nine fields that bind set. The click listeners stay on the views themselves,
     * because only the target's references are dropped.
     */
    @Override public void unbind(T target) {
        target.backButton = null;
        target.nextButton = null;
        target.descLabel = null;
        target.faqButton = null;
        target.progressIndicator = null;
        target.funTipsLayout = null;
        target.connectingLayout = null;
        target.primaryLabel = null;
        target.dotsLabel = null;
    }
}
