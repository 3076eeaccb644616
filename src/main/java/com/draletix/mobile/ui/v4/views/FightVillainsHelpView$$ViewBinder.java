/*
 * Connects a FightVillainsHelpView's back button and five text labels to its fields and routes
 * debounced back-button taps to onBackClicked with the tapped view. unbind nulls all six fields;
 * the help view binds on attach and unbinds on detach, so these fields hold views only while it is
 * attached.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class FightVillainsHelpView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.FightVillainsHelpView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at bind time if an id is absent, so the inflated layout must contain
    // all six.
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    // The listener holds target and stays on the button after unbind, which only clears the
    // fields.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'");
    target.tryLabel = finder.castView(view, R.id.tryLabel, "field 'tryLabel'");
    view = finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel = finder.castView(view, R.id.standDownLabel, "field 'standDownLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
  }

  @Override public void unbind(T target) {
    target.backButton = null;
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tryLabel = null;
    target.standDownLabel = null;
    target.tipSecDetailLabel = null;
  }
}
