/*
 * Finds tipDetailLabel and tapLabel in source by id, casts each to the target field's type and
 * stores it; unbind nulls both.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpOneView$$ViewBinder<T extends HelpOneView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id makes findRequiredView fail, naming the quoted field in the error.
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
  }

  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
  }
}
