/*
 * Puts funTipLabel, tipDetailLabel and tipTitleLabel of a FunTipTenView, looked up by resource id,
 * into its fields, and nulls all three on unbind. ButterKnife.bind(this) in the view's init calls
 * bind after inflation; each findRequiredView and castView pair throws if the id is absent or the
 * view is not a TextView, naming the quoted field.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class FunTipTenView$$ViewBinder<T extends FunTipTenView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'");
    target.funTipLabel = finder.castView(view, R.id.funTipLabel, "field 'funTipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tipTitleLabel, "field 'tipTitleLabel'");
    target.tipTitleLabel = finder.castView(view, R.id.tipTitleLabel, "field 'tipTitleLabel'");
  }

  @Override public void unbind(T target) {
    target.funTipLabel = null;
    target.tipDetailLabel = null;
    target.tipTitleLabel = null;
  }
}
