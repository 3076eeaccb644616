/*
 * Connects an OtherNetworkSettingsView to its layout: bind finds each required view by id and
 * casts it into the matching field. It adds click listeners on the next and back buttons that call
 * onNextClicked and onBackClicked. unbind nulls the eight fields.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class OtherNetworkSettingsView$$ViewBinder<T extends OtherNetworkSettingsView> implements ViewBinder<T> {
  /**
   * Each lookup fails with an error naming the quoted description if the id is missing from the
   * source, and each cast stores the view as the field's declared type.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nameLabel, "field 'nameLabel'");
    target.nameLabel = finder.castView(view, R.id.nameLabel, "field 'nameLabel'");
    view = finder.findRequiredView(source, R.id.nameInput, "field 'nameInput'");
    target.nameInput = finder.castView(view, R.id.nameInput, "field 'nameInput'");
    view = finder.findRequiredView(source, R.id.passwordLabel, "field 'passwordLabel'");
    target.passwordLabel = finder.castView(view, R.id.passwordLabel, "field 'passwordLabel'");
    view = finder.findRequiredView(source, R.id.passwordInput, "field 'passwordInput'");
    target.passwordInput = finder.castView(view, R.id.passwordInput, "field 'passwordInput'");
    view = finder.findRequiredView(source, R.id.nextButton, "field 'nextButton' and method 'nextButton'");
    target.nextButton = finder.castView(view, R.id.nextButton, "field 'nextButton'");
    // A debouncing listener ignores extra clicks that arrive while an earlier one is still being
    // handled, so a double tap starts one connection, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onNextClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.wifiSetupLabel, "field 'wifiSetupLabel'");
    target.wifiSetupLabel = finder.castView(view, R.id.wifiSetupLabel, "field 'wifiSetupLabel'");
    view = finder.findRequiredView(source, R.id.wifiSetupDescLabel, "field 'wifiSetupDescLabel'");
    target.wifiSetupDescLabel = finder.castView(view, R.id.wifiSetupDescLabel, "field 'wifiSetupDescLabel'");
    view = finder.findRequiredView(source, R.id.setupLayout, "field 'setupLayout'");
    target.setupLayout = finder.castView(view, R.id.setupLayout, "field 'setupLayout'");
    // The back button is only looked up to attach its listener. The target has no field for it,
    // which is why unbind does not clear it.
    view = finder.findRequiredView(source, R.id.backButton, "method 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onBackClicked(clickedView);
      }
    });
  }

  /**
   * Only the eight fields are cleared. The listeners stay on the next and back buttons.
   */
  @Override public void unbind(T target) {
    target.nameLabel = null;
    target.nameInput = null;
    target.passwordLabel = null;
    target.passwordInput = null;
    target.nextButton = null;
    target.wifiSetupLabel = null;
    target.wifiSetupDescLabel = null;
    target.setupLayout = null;
  }
}
