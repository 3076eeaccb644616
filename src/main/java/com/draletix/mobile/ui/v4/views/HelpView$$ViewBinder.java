/*
 * Connects a HelpView to its child views. bind looks up the pager, the indicator layout and the
 * circle indicator by id, casts each one into the target's field, and attaches a debounced click
 * listener to the back button that calls onBackClicked. unbind clears the three fields again.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class HelpView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.HelpView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so the layout must
    // contain every one of these ids.
    view = finder.findRequiredView(source, R.id.tipsPager, "field 'tipsPager'");
    target.tipsPager = finder.castView(view, R.id.tipsPager, "field 'tipsPager'");
    view = finder.findRequiredView(source, R.id.indicatorLayout, "field 'indicatorLayout'");
    target.indicatorLayout = finder.castView(view, R.id.indicatorLayout, "field 'indicatorLayout'");
    view = finder.findRequiredView(source, R.id.indicator, "field 'indicator'");
    target.indicator = finder.castView(view, R.id.indicator, "field 'indicator'");
    view = finder.findRequiredView(source, R.id.backButton, "method 'backButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View clickedView
        ) {
          target.onBackClicked(clickedView);
        }
      });
  }

  @Override
  public void unbind(T target) {
    // Only the field references are cleared; the back button's listener stays attached.
    target.tipsPager = null;
    target.indicatorLayout = null;
    target.indicator = null;
  }
}
