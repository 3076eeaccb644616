/*
 * Looks up the two labels of a DotAnimationTextView in its inflated layout, assigns them to the
 * view's fields, and clears those fields again on unbind.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class DotAnimationTextView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.DotAnimationTextView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if the id is absent, so the layout must
    // contain both labels.
    view = finder.findRequiredView(source, R.id.primaryLabel, "field 'primaryLabel'");
    target.primaryLabel = finder.castView(view, R.id.primaryLabel, "field 'primaryLabel'");
    view = finder.findRequiredView(source, R.id.dotsLabel, "field 'dotsLabel'");
    target.dotsLabel = finder.castView(view, R.id.dotsLabel, "field 'dotsLabel'");
  }

  @Override public void unbind(T target) {
    target.primaryLabel = null;
    target.dotsLabel = null;
  }
}
