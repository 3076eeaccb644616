/*
 * Connects a NetworkSettingsView to the widgets in its layout. For each id, bind finds the
 * required view under the source and casts it into the matching field of the target. For the next
 * and back buttons it also installs click listeners that call the target's onNextClicked and
 * onBackClicked. unbind later sets the same eight fields back to null.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class NetworkSettingsView$$ViewBinder<T extends NetworkSettingsView> implements ViewBinder<T> {
  /**
   * Each findRequiredView call fails with an error naming the quoted description if the id is
   * absent. The castView call then stores the view in the field as the field's declared type, so a
   * layout whose view has a different type fails here and not later.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.passwordLabel, "field 'passwordLabel'");
    target.passwordLabel = finder.castView(view, R.id.passwordLabel, "field 'passwordLabel'");
    view = finder.findRequiredView(source, R.id.networkLabel, "field 'networkLabel'");
    target.networkLabel = finder.castView(view, R.id.networkLabel, "field 'networkLabel'");
    view = finder.findRequiredView(source, R.id.passwordInput, "field 'passwordInput'");
    target.passwordInput = finder.castView(view, R.id.passwordInput, "field 'passwordInput'");
    // The description names both the field and the click method, because this one view feeds both.
    // If it is missing, the error tells which of the target's members depended on it.
    view = finder.findRequiredView(source, R.id.nextButton, "field 'nextButton' and method 'nextButton'");
    target.nextButton = finder.castView(view, R.id.nextButton, "field 'nextButton'");
    // A debouncing listener drops further clicks that arrive while an earlier click is still being
    // handled. A double tap therefore calls onNextClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onNextClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onBackClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.wifiSetupLabel, "field 'wifiSetupLabel'");
    target.wifiSetupLabel = finder.castView(view, R.id.wifiSetupLabel, "field 'wifiSetupLabel'");
    view = finder.findRequiredView(source, R.id.networkItemView, "field 'networkItemView'");
    target.networkItemView = finder.castView(view, R.id.networkItemView, "field 'networkItemView'");
    view = finder.findRequiredView(source, R.id.setupLayout, "field 'setupLayout'");
    target.setupLayout = finder.castView(view, R.id.setupLayout, "field 'setupLayout'");
  }

  /**
   * Only the fields are cleared. The click listeners set in bind stay on the views, so any later
   * click still calls into the target, whose fields are now null.
   */
  @Override public void unbind(T target) {
    target.passwordLabel = null;
    target.networkLabel = null;
    target.passwordInput = null;
    target.nextButton = null;
    target.backButton = null;
    target.wifiSetupLabel = null;
    target.networkItemView = null;
    target.setupLayout = null;
  }
}
