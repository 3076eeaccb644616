/*
 * Looks up the four child views of a TermsView by resource id, stores them in its fields, and
 * attaches click listeners that forward to onTermsClicked, onPrivacyClicked and onContinueClicked.
 * unbind clears the same fields. TermsView calls bind on each attach and unbind on each detach, so
 * the fields are set only while the view is attached.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class TermsView$$ViewBinder<T extends TermsView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from source, with the quoted description in the
    // message, so a layout missing any of these views fails at bind time.
    view = finder.findRequiredView(source, R.id.termsLabel, "field 'termsLabel'");
    target.termsLabel = finder.castView(view, R.id.termsLabel, "field 'termsLabel'");
    view = finder.findRequiredView(source, R.id.termsButton, "field 'termsButton' and method 'termsButton'");
    target.termsButton = finder.castView(view, R.id.termsButton, "field 'termsButton'");
    // The debouncing listener filters rapid repeat taps, so a quick burst of taps starts one
    // navigation rather than several.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTermsClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.privacyButton, "field 'privacyButton' and method 'privacyButton'");
    target.privacyButton = finder.castView(view, R.id.privacyButton, "field 'privacyButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPrivacyClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.continueButton, "field 'continueButton' and method 'continueButton'");
    target.continueButton = finder.castView(view, R.id.continueButton, "field 'continueButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onContinueClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.termsLabel = null;
    target.termsButton = null;
    target.privacyButton = null;
    target.continueButton = null;
  }
}
