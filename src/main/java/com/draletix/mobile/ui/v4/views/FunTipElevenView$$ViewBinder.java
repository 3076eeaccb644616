package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

/**
 * Fills the five TextView fields of a FunTipElevenView from required views in its inflated layout,
 * and nulls them on unbind. A missing id or a view of the wrong type makes bind fail, so the host
 * must inflate its layout before binding.
 */
public class FunTipElevenView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.FunTipElevenView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'");
    target.funTipLabel = finder.castView(view, R.id.funTipLabel, "field 'funTipLabel'");
    view = finder.findRequiredView(source, R.id.tipTitleLabel, "field 'tipTitleLabel'");
    target.tipTitleLabel = finder.castView(view, R.id.tipTitleLabel, "field 'tipTitleLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.subLabel, "field 'subLabel'");
    target.subLabel = finder.castView(view, R.id.subLabel, "field 'subLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
  }

  /**
   * After this the host's labels are null until bind runs again.
   */
  @Override public void unbind(T target) {
    target.funTipLabel = null;
    target.tipTitleLabel = null;
    target.tipDetailLabel = null;
    target.subLabel = null;
    target.tipSecDetailLabel = null;
  }
}
