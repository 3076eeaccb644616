/*
 * Connects the views of a BluetoothEnableView layout to that view's fields and to its
 * enable-button click, using ButterKnife's Finder. bind looks up each required id in source and
 * casts it into its field, then puts a click listener on the same button. unbind clears the fields
 * again. A missing id, or a view of the wrong type, makes the lookup fail with the quoted field or
 * method description.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

/**
 * Binds fields of BluetoothEnableView.
 */
public class BluetoothEnableView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.BluetoothEnableView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The view with id bg is stored in backgroundImage.
    view = finder.findRequiredView(source, R.id.bg, "field 'bg'");
    target.backgroundImage = finder.castView(view, R.id.bg, "field 'bg'");
    view = finder.findRequiredView(source, R.id.connectingLabel, "field 'connectingLabel'");
    target.connectingLabel = finder.castView(view, R.id.connectingLabel, "field 'connectingLabel'");
    view = finder.findRequiredView(source, R.id.bluetoothLogo, "field 'bluetoothLogo'");
    target.bluetoothLogo = finder.castView(view, R.id.bluetoothLogo, "field 'bluetoothLogo'");
    view = finder.findRequiredView(source, R.id.bleStatusLabel, "field 'bleStatusLabel'");
    target.bleStatusLabel = finder.castView(view, R.id.bleStatusLabel, "field 'bleStatusLabel'");
    view = finder.findRequiredView(source, R.id.enableBLEButton, "field 'enableBLEButton'");
    target.enableBLEButton = finder.castView(view, R.id.enableBLEButton, "field 'enableBLEButton'");
    // The enableBLEButton click calls onEnableBleClick.
    view = finder.findRequiredView(source, R.id.enableBLEButton, "method 'onEnableBleClick'");
    // The debouncing listener drops a click that arrives while an earlier one is still settling,
    // so a quick double tap does not call onEnableBleClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onEnableBleClick();
      }
    });
  }

  /**
   * Nulls the five fields. The listener on the enable button is left in place.
   */
  @Override public void unbind(T target) {
    target.backgroundImage = null;
    target.connectingLabel = null;
    target.bluetoothLogo = null;
    target.bleStatusLabel = null;
    target.enableBLEButton = null;
  }
}
