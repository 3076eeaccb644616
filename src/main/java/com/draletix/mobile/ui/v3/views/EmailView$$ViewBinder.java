/*
 * Binds the two labels, the input field and the two buttons of an EmailView to its fields, and
 * routes taps on the continue and skip buttons to onContinueClick and onSkipClick. Unbind clears
 * the five fields.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class EmailView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.EmailView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.enterEmailLabel, "field 'enterEmailLabel'");
    target.enterEmailLabel = finder.castView(view, R.id.enterEmailLabel, "field 'enterEmailLabel'");
    view = finder.findRequiredView(source, R.id.emailLabel, "field 'emailLabel'");
    target.emailLabel = finder.castView(view, R.id.emailLabel, "field 'emailLabel'");
    view = finder.findRequiredView(source, R.id.emailInput, "field 'emailInput'");
    target.emailInput = finder.castView(view, R.id.emailInput, "field 'emailInput'");
    // One lookup supplies both the field and the click target, so the listener is set on the same
    // button that is stored in continueButton.
    view = finder.findRequiredView(source, R.id.continueButton, "field 'continueButton' and method 'continueButton'");
    target.continueButton = finder.castView(view, R.id.continueButton, "field 'continueButton'");
    // ButterKnife's debouncing listener ignores a click that arrives before its re-enable post
    // from the previous click has run. A quick double tap therefore does not validate and submit
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onContinueClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.skipButton, "field 'skipButton' and method 'skipButton'");
    target.skipButton = finder.castView(view, R.id.skipButton, "field 'skipButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onSkipClick();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay on the buttons and still reference
   * target.
   */
  @Override public void unbind(T target) {
    target.enterEmailLabel = null;
    target.emailLabel = null;
    target.emailInput = null;
    target.continueButton = null;
    target.skipButton = null;
  }
}
