/*
 * Connects an ActivitiesRowView to its four toggle views: bind finds each required view in source
 * by id, casts it, and stores it in the matching field, and unbind clears those fields.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.bravelio.spiderman.R;

public class ActivitiesRowView$$ViewBinder<T extends ActivitiesRowView> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // A missing id makes findRequiredView fail, using the quoted text to name the field.
    view = finder.findRequiredView(source, R.id.toggleOne, "field 'toggleOne'");
    target.firstToggle = finder.castView(view, R.id.toggleOne, "field 'toggleOne'");
    view = finder.findRequiredView(source, R.id.toggleTwo, "field 'toggleTwo'");
    target.secondToggle = finder.castView(view, R.id.toggleTwo, "field 'toggleTwo'");
    view = finder.findRequiredView(source, R.id.toggleThree, "field 'toggleThree'");
    target.thirdToggle = finder.castView(view, R.id.toggleThree, "field 'toggleThree'");
    view = finder.findRequiredView(source, R.id.toggleFour, "field 'toggleFour'");
    target.fourthToggle = finder.castView(view, R.id.toggleFour, "field 'toggleFour'");
  }

  @Override public void unbind(T target) {
    // Nulling the fields lets the target stop holding the bound views.
    target.firstToggle = null;
    target.secondToggle = null;
    target.thirdToggle = null;
    target.fourthToggle = null;
  }
}
