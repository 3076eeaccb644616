/*
 * Binds an IntroOneView's detail label and tap label by id into its fields and clears both on
 * unbind. IntroOneView's init calls this after inflating its layout, and a missing id makes the
 * lookup fail.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class IntroOneView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.IntroOneView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
  }

  @Override
  public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
  }
}
