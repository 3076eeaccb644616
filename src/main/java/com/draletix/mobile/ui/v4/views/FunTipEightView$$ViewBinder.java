/*
 * Fills the seven TextView fields of a FunTipEightView from views found by id in its inflated
 * layout, and clears them again on unbind. Every lookup is required, so bind fails if an id is
 * missing or its view is not of the field's type, which is why the host inflates its layout before
 * binding. After unbind nulls the seven fields, setupViews would throw until bind runs again.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class FunTipEightView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.FunTipEightView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'");
    target.funTipLabel = finder.castView(view, R.id.funTipLabel, "field 'funTipLabel'");
    view = finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'");
    target.tryLabel = finder.castView(view, R.id.tryLabel, "field 'tryLabel'");
    view = finder.findRequiredView(source, R.id.firstActivityLabel, "field 'firstActivityLabel'");
    target.firstActivityLabel = finder.castView(view, R.id.firstActivityLabel, "field 'firstActivityLabel'");
    view = finder.findRequiredView(source, R.id.secondActivityLabel, "field 'secondActivityLabel'");
    target.secondActivityLabel = finder.castView(view, R.id.secondActivityLabel, "field 'secondActivityLabel'");
    view = finder.findRequiredView(source, R.id.thirdActivityLabel, "field 'thirdActivityLabel'");
    target.thirdActivityLabel = finder.castView(view, R.id.thirdActivityLabel, "field 'thirdActivityLabel'");
  }

  /**
   * Releases every reference taken in bind, in the same set of seven fields.
   */
  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.funTipLabel = null;
    target.tryLabel = null;
    target.firstActivityLabel = null;
    target.secondActivityLabel = null;
    target.thirdActivityLabel = null;
  }
}
