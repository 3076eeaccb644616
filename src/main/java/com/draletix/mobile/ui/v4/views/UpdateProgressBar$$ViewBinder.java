/*
 * Looks up the four views of an inflated UpdateProgressBar by id, casts each to its field type and
 * stores it on the target. unbind sets the same four fields back to null. UpdateProgressBar binds
 * once from init, outside edit mode.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class UpdateProgressBar$$ViewBinder<T extends UpdateProgressBar> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id makes findRequiredView fail, with the quoted field name in its message.
    view = finder.findRequiredView(source, R.id.progressLabel, "field 'progressLabel'");
    target.progressLabel = finder.castView(view, R.id.progressLabel, "field 'progressLabel'");
    view = finder.findRequiredView(source, R.id.primaryLabel, "field 'primaryLabel'");
    target.primaryLabel = finder.castView(view, R.id.primaryLabel, "field 'primaryLabel'");
    view = finder.findRequiredView(source, R.id.dotsLabel, "field 'dotsLabel'");
    target.dotsLabel = finder.castView(view, R.id.dotsLabel, "field 'dotsLabel'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.progressLabel = null;
    target.primaryLabel = null;
    target.dotsLabel = null;
    target.progressBar = null;
  }
}
