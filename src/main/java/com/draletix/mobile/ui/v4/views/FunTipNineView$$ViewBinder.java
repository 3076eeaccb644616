/*
 * Fills the seven TextView fields of a FunTipNineView from the views with matching resource ids
 * and nulls all seven on unbind. bind runs when the view calls ButterKnife.bind(this) after
 * inflating its layout; each lookup goes through findRequiredView and then castView, so a missing
 * id or a non-TextView aborts binding with an error naming the quoted field.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class FunTipNineView$$ViewBinder<T extends FunTipNineView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // view is reused for every lookup; only the typed field keeps each result.
    View view;
    view = finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'");
    target.funTipLabel = finder.castView(view, R.id.funTipLabel, "field 'funTipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.tryOneLabel, "field 'tryOneLabel'");
    target.tryOneLabel = finder.castView(view, R.id.tryOneLabel, "field 'tryOneLabel'");
    view = finder.findRequiredView(source, R.id.firstActivityLabel, "field 'firstActivityLabel'");
    target.firstActivityLabel = finder.castView(view, R.id.firstActivityLabel, "field 'firstActivityLabel'");
    view = finder.findRequiredView(source, R.id.tryTwoLabel, "field 'tryTwoLabel'");
    target.tryTwoLabel = finder.castView(view, R.id.tryTwoLabel, "field 'tryTwoLabel'");
    view = finder.findRequiredView(source, R.id.secondActivityLabel, "field 'secondActivityLabel'");
    target.secondActivityLabel = finder.castView(view, R.id.secondActivityLabel, "field 'secondActivityLabel'");
  }

  /**
   * Clearing every field drops the references to the inflated labels; a label added to bind must
   * also be cleared here.
   */
  @Override public void unbind(T target) {
    target.funTipLabel = null;
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tryOneLabel = null;
    target.firstActivityLabel = null;
    target.tryTwoLabel = null;
    target.secondActivityLabel = null;
  }
}
