/*
 * Connects a WWMHelpView to its inflated layout. bind finds the back button and the two tip labels
 * by id, stores them on the target and routes back-button taps through a debouncing listener to
 * onCloseClick. unbind nulls the three fields. The view binds on attach and unbinds on detach.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class WWMHelpView$$ViewBinder<T extends WWMHelpView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    // The tapped view is passed on as onCloseClick's argument.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCloseClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tipTitleLabel, "field 'tipTitleLabel'");
    target.tipTitleLabel = finder.castView(view, R.id.tipTitleLabel, "field 'tipTitleLabel'");
  }

  @Override public void unbind(T target) {
    target.backButton = null;
    target.tipDetailLabel = null;
    target.tipTitleLabel = null;
  }
}
