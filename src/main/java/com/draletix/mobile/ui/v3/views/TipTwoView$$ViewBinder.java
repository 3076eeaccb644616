/*
 * Binds the two TextView fields of a TipTwoView to required views found by id in the source, and
 * sets both back to null on unbind. A missing id makes binding fail instead of leaving a field
 * null.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class TipTwoView$$ViewBinder<T extends TipTwoView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipLabel, "field 'tipLabel'");
    target.tipLabel = finder.castView(view, R.id.tipLabel, "field 'tipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
  }

  @Override public void unbind(T target) {
    target.tipLabel = null;
    target.tipDetailLabel = null;
  }
}
