/*
 * Finds the four labels of a TipDoubleTap by id and stores them in its fields; unbind sets all
 * four back to null. TipDoubleTap calls bind from init right after inflating its layout, so every
 * id must be among the inflated children, or findRequiredView throws with the quoted field
 * description.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class TipDoubleTap$$ViewBinder<T extends TipDoubleTap> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipLabel, "field 'tipLabel'");
    target.tipLabel = finder.castView(view, R.id.tipLabel, "field 'tipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.detailLabel, "field 'detailLabel'");
    target.detailLabel = finder.castView(view, R.id.detailLabel, "field 'detailLabel'");
  }

  @Override public void unbind(T target) {
    target.tipLabel = null;
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.detailLabel = null;
  }
}
