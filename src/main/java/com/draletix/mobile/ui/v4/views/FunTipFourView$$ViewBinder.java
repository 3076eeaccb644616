/*
 * Copies the three labels of a FunTipFourView, found by resource id, into the view's
 * package-private fields, and sets them back to null on unbind; ButterKnife.bind(this) reaches
 * this class by name after the layout is inflated.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class FunTipFourView$$ViewBinder<T extends FunTipFourView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id or a view of the wrong type makes the finder throw an error that names the
    // quoted field.
    view = finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'");
    target.funTipLabel = finder.castView(view, R.id.funTipLabel, "field 'funTipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
    target.tipSecondDetailLabel = finder.castView(view, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
  }

  @Override public void unbind(T target) {
    target.funTipLabel = null;
    target.tipDetailLabel = null;
    target.tipSecondDetailLabel = null;
  }
}
