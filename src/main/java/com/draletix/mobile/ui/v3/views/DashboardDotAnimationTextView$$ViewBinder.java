/*
 * Binds primaryLabel and dotsLabel of a DashboardDotAnimationTextView to their views by id inside
 * source. Each is cast to its field type and fails with the quoted field name if missing, and
 * unbind sets both fields back to null.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class DashboardDotAnimationTextView$$ViewBinder<T extends DashboardDotAnimationTextView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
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
