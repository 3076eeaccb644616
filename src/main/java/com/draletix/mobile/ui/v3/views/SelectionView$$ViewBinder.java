/*
 * Binds a SelectionView's fields and its click handlers to the views inflated under it. bind looks
 * up each required view by id in the source and casts it into the matching field on the target.
 * For the next and back buttons it also attaches listeners that call onNextClicked and
 * onBackClicked. unbind nulls the same five fields so the target stops holding the views; bind
 * must run before any of those fields are read.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.mobile.ui.views.WheelView;
import com.bravelio.spiderman.R;

public class SelectionView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.SelectionView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.selectAliasLabel, "field 'selectAliasLabel'");
    target.selectAliasLabel = finder.castView(view, R.id.selectAliasLabel, "field 'selectAliasLabel'");
    // The listener below is attached to the view found here, so it stays with that view even after
    // unbind clears the field.
    view = finder.findRequiredView(source, R.id.nextButton, "field 'nextButton' and method 'nextButton'");
    target.nextButton = finder.castView(view, R.id.nextButton, "field 'nextButton'");
    // ButterKnife's debouncing listener suppresses rapid repeat clicks, so one quick double tap
    // does not start onNextClicked twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onNextClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.wheelOne, "field 'wheelOne'");
    target.wheelOne = finder.castView(view, R.id.wheelOne, "field 'wheelOne'");
    view = finder.findRequiredView(source, R.id.wheelTwo, "field 'wheelTwo'");
    target.wheelTwo = finder.castView(view, R.id.wheelTwo, "field 'wheelTwo'");
  }

  /**
   * Only the fields are cleared; the click listeners remain set on the views themselves.
   */
  @Override public void unbind(T target) {
    target.selectAliasLabel = null;
    target.nextButton = null;
    target.backButton = null;
    target.wheelOne = null;
    target.wheelTwo = null;
  }
}
