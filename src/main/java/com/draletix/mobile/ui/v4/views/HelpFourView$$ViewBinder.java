/*
 * Connects the six TextView fields of HelpFourView to the views with the same ids in an inflated
 * hierarchy, then detaches them. bind looks up each id in source with findRequiredView, casts the
 * result with castView and stores it on the target; unbind sets the same six fields back to null.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpFourView$$ViewBinder<T extends HelpFourView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception when the id is absent from source, so every id
    // bound here must exist in the layout the view inflates; the quoted field name labels that
    // error.
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.tryOneLabel, "field 'tryOneLabel'");
    target.tryOneLabel = finder.castView(view, R.id.tryOneLabel, "field 'tryOneLabel'");
    view = finder.findRequiredView(source, R.id.firstActivityLabel, "field 'firstActivityLabel'");
    target.firstActivityLabel = finder.castView(view, R.id.firstActivityLabel, "field 'firstActivityLabel'");
    view = finder.findRequiredView(source, R.id.tryTwoLabel, "field 'tryTwoLabel'");
    target.tryTwoLabel = finder.castView(view, R.id.tryTwoLabel, "field 'tryTwoLabel'");
    view = finder.findRequiredView(source, R.id.secondActivityLabel, "field 'secondActivityLabel'");
    target.secondActivityLabel = finder.castView(view, R.id.secondActivityLabel, "field 'secondActivityLabel'");
  }

  /**
   * After this runs, any applyTypeface call on the target dereferences null fields and throws
   * NullPointerException.
   */
  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tryOneLabel = null;
    target.firstActivityLabel = null;
    target.tryTwoLabel = null;
    target.secondActivityLabel = null;
  }
}
