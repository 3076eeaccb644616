/*
 * Fills the two TextView fields of a FunTipFiveView from required views in its layout and nulls
 * them on unbind; a missing id or a mismatched view type makes bind fail.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class FunTipFiveView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.FunTipFiveView> implements ButterKnife.ViewBinder<T> {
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
