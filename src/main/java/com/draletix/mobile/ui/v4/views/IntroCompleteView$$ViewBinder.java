/*
 * Connects an IntroCompleteView to its layout. bind finds each labelled view by id and stores it
 * in the matching field, and gives the continue button a debounced click listener that calls
 * onContinueClicked; unbind nulls all five fields. IntroCompleteView calls this through
 * ButterKnife.bind in init after inflating its layout, so these lookups depend on that inflate
 * having run first.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class IntroCompleteView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.IntroCompleteView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'");
    target.tryLabel = finder.castView(view, R.id.tryLabel, "field 'tryLabel'");
    // One lookup serves both the field and the listener; view still refers to the continue button
    // when the listener is set below.
    view = finder.findRequiredView(source, R.id.continueButton, "field 'continueButton' and method 'continueButton'");
    target.continueButton = finder.castView(view, R.id.continueButton, "field 'continueButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View clickedView
        ) {
          target.onContinueClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'");
    target.funTipLabel = finder.castView(view, R.id.funTipLabel, "field 'funTipLabel'");
    view = finder.findRequiredView(source, R.id.tipLabel, "field 'tipLabel'");
    target.tipLabel = finder.castView(view, R.id.tipLabel, "field 'tipLabel'");
  }

  @Override
  public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tryLabel = null;
    // Only the fields are cleared; the button keeps its click listener.
    target.continueButton = null;
    target.funTipLabel = null;
    target.tipLabel = null;
  }
}
