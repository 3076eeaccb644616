/*
 * Wires GuardModeView's nine fields to views in its layout and hooks up two handlers. A debounced
 * click on backButton calls onBackClicked. Any checked change on enableGMSwitch calls
 * onGuardToggled. unbind sets every field to null.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class GuardModeView$$ViewBinder<T extends GuardModeView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Reused for the two views that need both a field and a listener, so one lookup serves both
    // the cast and the listener setup.
    View view;
    view = finder.findRequiredView(source, R.id.titleLabel, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.titleLabel, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.enableGMSwitch, "field 'enableGMSwitch' and method 'enableGMSwitch'");
    target.enableGMSwitch = finder.castView(view, R.id.enableGMSwitch, "field 'enableGMSwitch'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Both arguments are dropped, because onGuardToggled reads the new state from the switch
        // itself.
        target.onGuardToggled();
      }
    });
    target.tipDetailLabel = finder.castView((View) finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'"), R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tapLabel = finder.castView((View) finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'"), R.id.tapLabel, "field 'tapLabel'");
    target.tryOneLabel = finder.castView((View) finder.findRequiredView(source, R.id.tryOneLabel, "field 'tryOneLabel'"), R.id.tryOneLabel, "field 'tryOneLabel'");
    target.firstActivityLabel = finder.castView((View) finder.findRequiredView(source, R.id.firstActivityLabel, "field 'firstActivityLabel'"), R.id.firstActivityLabel, "field 'firstActivityLabel'");
    target.tryTwoLabel = finder.castView((View) finder.findRequiredView(source, R.id.tryTwoLabel, "field 'tryTwoLabel'"), R.id.tryTwoLabel, "field 'tryTwoLabel'");
    target.secondActivityLabel = finder.castView((View) finder.findRequiredView(source, R.id.secondActivityLabel, "field 'secondActivityLabel'"), R.id.secondActivityLabel, "field 'secondActivityLabel'");
  }

  @Override public void unbind(T target) {
    target.titleLabel = null;
    target.backButton = null;
    target.enableGMSwitch = null;
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tryOneLabel = null;
    target.firstActivityLabel = null;
    target.tryTwoLabel = null;
    target.secondActivityLabel = null;
  }
}
