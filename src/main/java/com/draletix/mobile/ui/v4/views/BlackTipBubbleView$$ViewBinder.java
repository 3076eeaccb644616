/*
 * Binds the tip label and bubble button of a BlackTipBubbleView to its fields and sends debounced
 * button taps to onBubbleClicked; unbind nulls both fields. The button view found once serves as
 * both the field and the click source, and bind fails if either id is missing.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class BlackTipBubbleView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.BlackTipBubbleView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipLabel, "field 'tipLabel'");
    target.tipLabel = finder.castView(view, R.id.tipLabel, "field 'tipLabel'");
    view = finder.findRequiredView(source, R.id.bubbleButton, "field 'bubbleButton' and method 'bubbleButton'");
    target.bubbleButton = finder.castView(view, R.id.bubbleButton, "field 'bubbleButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBubbleClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tipLabel = null;
    target.bubbleButton = null;
  }
}
