/*
 * Binds the detail and title labels of a FunTipSevenView by resource id and nulls both on unbind;
 * ButterKnife.bind(this) in the view's init triggers bind after the layout is inflated, and an
 * absent id or a non-TextView throws an error naming the field.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class FunTipSevenView$$ViewBinder<T extends FunTipSevenView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'");
    target.funTipLabel = finder.castView(view, R.id.funTipLabel, "field 'funTipLabel'");
  }

  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.funTipLabel = null;
  }
}
