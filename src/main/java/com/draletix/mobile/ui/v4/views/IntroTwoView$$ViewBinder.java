/*
 * Binds an IntroTwoView's four labels by id into its fields and nulls them on unbind. IntroTwoView
 * calls this from init after inflating its layout, and any absent id makes the lookup fail, so the
 * layout must keep all four ids.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class IntroTwoView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.IntroTwoView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    view = finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel = finder.castView(view, R.id.standDownLabel, "field 'standDownLabel'");
  }

  @Override
  public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tipSecDetailLabel = null;
    target.standDownLabel = null;
  }
}
