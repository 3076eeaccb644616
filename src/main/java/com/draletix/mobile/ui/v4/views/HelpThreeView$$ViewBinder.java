/*
 * Binds HelpThreeView's single tipDetailLabel to the view with that id in source, failing if
 * absent, and unbind resets the field to null.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpThreeView$$ViewBinder<T extends HelpThreeView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
  }

  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
  }
}
