/*
 * Binds MoreButton's nextButton field by id and routes its clicks to onNextClicked through a
 * DebouncingOnClickListener, which filters rapid repeat clicks.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class MoreButton$$ViewBinder<T extends MoreButton> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nextButton, "field 'nextButton' and method 'nextButton'");
    target.nextButton = (Button) finder.castView(view, R.id.nextButton, "field 'nextButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onNextClicked(clicked);
      }
    });
  }

  /**
   * Only the field reference is cleared; the click listener stays attached to the button view.
   */
  @Override public void unbind(T target) {
    target.nextButton = null;
  }
}
