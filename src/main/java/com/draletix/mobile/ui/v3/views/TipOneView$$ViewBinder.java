/*
 * Finds a TipOneView's title label and two detail labels by id and assigns them to its fields;
 * unbind nulls all three. The view calls bind from init after inflating v3_tip_one, and
 * findRequiredView throws, naming the field, if any id is missing there.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class TipOneView$$ViewBinder<T extends TipOneView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipLabel, "field 'tipLabel'");
    target.tipLabel = finder.castView(view, R.id.tipLabel, "field 'tipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
    target.tipSecondDetailLabel = finder.castView(view, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
  }

  @Override public void unbind(T target) {
    target.tipLabel = null;
    target.tipDetailLabel = null;
    target.tipSecondDetailLabel = null;
  }
}
