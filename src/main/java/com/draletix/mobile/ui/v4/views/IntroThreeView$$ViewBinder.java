/*
 * Binds an IntroThreeView's six child views by id: four labels and two image views, the power icon
 * and the overlay drawn over it. unbind nulls all six fields. IntroThreeView calls this from init
 * after inflating its layout, and each lookup fails when the layout lacks that id, so the layout
 * and these ids must change together.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class IntroThreeView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.IntroThreeView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.powerIcon, "field 'powerIcon'");
    // The target declares powerIcon and powerIconOverlay as ImageView, so the layout must provide
    // image views for both ids.
    target.powerIcon = finder.castView(view, R.id.powerIcon, "field 'powerIcon'");
    view = finder.findRequiredView(source, R.id.powerIconOverlay, "field 'powerIconOverlay'");
    target.powerIconOverlay = finder.castView(view, R.id.powerIconOverlay, "field 'powerIconOverlay'");
    view = finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'");
    target.tryLabel = finder.castView(view, R.id.tryLabel, "field 'tryLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    view = finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel = finder.castView(view, R.id.standDownLabel, "field 'standDownLabel'");
  }

  @Override
  public void unbind(T target) {
    target.tipDetailLabel = null;
    target.powerIcon = null;
    target.powerIconOverlay = null;
    target.tryLabel = null;
    target.tipSecDetailLabel = null;
    target.standDownLabel = null;
  }
}
