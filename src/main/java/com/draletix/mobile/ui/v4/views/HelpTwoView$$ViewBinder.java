/*
 * Links the five TextView fields of HelpTwoView to the views with the same ids in source and
 * detaches them in unbind. Each lookup goes through findRequiredView and castView, so the first
 * missing id stops binding with an exception.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpTwoView$$ViewBinder<T extends HelpTwoView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    // Lookups run in this fixed order, independent of the order the fields are declared in
    // HelpTwoView.
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.dPressLabel, "field 'dPressLabel'");
    target.dPressLabel = finder.castView(view, R.id.dPressLabel, "field 'dPressLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    view = finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel = finder.castView(view, R.id.standDownLabel, "field 'standDownLabel'");
  }

  /**
   * Nulls all five fields; after this, applyTypeface on the target would throw
   * NullPointerException.
   */
  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.dPressLabel = null;
    target.tipSecDetailLabel = null;
    target.standDownLabel = null;
  }
}
