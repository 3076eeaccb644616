/*
 * Binds a TurnOnHelpView's four labels and two buttons to views found by id, and attaches click
 * handlers to both buttons. The unqualified R here is the autolayout library's, so only the title
 * id comes from it. Every other id is taken from the app's R by full name. unbind nulls the six
 * fields but leaves the click listeners set on the views.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zhy.autolayout.R;

public class TurnOnHelpView$$ViewBinder<T extends TurnOnHelpView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.titleLabel = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.waitLabel, "field 'waitLabel'");
    target.waitLabel = finder.castView(view, com.bravelio.spiderman.R.id.waitLabel, "field 'waitLabel'");
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.holdDeviceLabel, "field 'holdDeviceLabel'");
    target.holdDeviceLabel = finder.castView(view, com.bravelio.spiderman.R.id.holdDeviceLabel, "field 'holdDeviceLabel'");
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.pressButtonLabel, "field 'pressButtonLabel'");
    target.pressButtonLabel = finder.castView(view, com.bravelio.spiderman.R.id.pressButtonLabel, "field 'pressButtonLabel'");
    // The back button's listener passes the clicked view on to onBackClick.
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap navigates only once.
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, com.bravelio.spiderman.R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onBackClick(clicked);
      }
    });
    // onTroubleshootingClick takes no argument, so the clicked view is not forwarded.
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.troubleshootingButton, "field 'troubleshootingButton' and method 'troubleshootingButton'");
    target.troubleshootingButton = finder.castView(view, com.bravelio.spiderman.R.id.troubleshootingButton, "field 'troubleshootingButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onTroubleshootingClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.titleLabel = null;
    target.waitLabel = null;
    target.holdDeviceLabel = null;
    target.pressButtonLabel = null;
    target.backButton = null;
    target.troubleshootingButton = null;
  }
}
