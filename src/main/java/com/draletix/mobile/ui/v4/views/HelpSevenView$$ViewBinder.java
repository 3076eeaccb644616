/*
 * Attaches tipDetailLabel and tipSecDetailLabel of a HelpSevenView to the views with matching ids
 * in source and, in unbind, releases them by setting both to null.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpSevenView$$ViewBinder<T extends HelpSevenView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    // Like the first lookup, this fails if the id is not in the inflated layout.
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
  }

  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tipSecDetailLabel = null;
  }
}
