/*
 * Stores the five views of a NetworkItemView row in the target's fields by id: name label, check
 * mark, signal icon, forward arrow and lock. None of them gets a click listener, and unbind nulls
 * all five.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class NetworkItemView$$ViewBinder<T extends NetworkItemView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nameLabel, "field 'nameLabel'");
    target.nameLabel = finder.castView(view, R.id.nameLabel, "field 'nameLabel'");
    view = finder.findRequiredView(source, R.id.checkMark, "field 'checkMark'");
    target.checkMark = finder.castView(view, R.id.checkMark, "field 'checkMark'");
    view = finder.findRequiredView(source, R.id.signalStrength, "field 'signalStrength'");
    target.signalStrength = finder.castView(view, R.id.signalStrength, "field 'signalStrength'");
    view = finder.findRequiredView(source, R.id.forwardArrow, "field 'forwardArrow'");
    target.forwardArrow = finder.castView(view, R.id.forwardArrow, "field 'forwardArrow'");
    view = finder.findRequiredView(source, R.id.lock, "field 'lock'");
    // The layout id lock is stored in the field named lockIcon.
    target.lockIcon = finder.castView(view, R.id.lock, "field 'lock'");
  }

  /**
   * Once these are null, setNetwork on the target would fail until it is bound again.
   */
  @Override public void unbind(T target) {
    target.nameLabel = null;
    target.checkMark = null;
    target.signalStrength = null;
    target.forwardArrow = null;
    target.lockIcon = null;
  }
}
