/*
 * Looks up TeamUpHelpView's back button and five text labels by id in the source and assigns them
 * to the view's fields. findRequiredView fails if any id is missing. Only the back button gets a
 * click listener, which forwards to onBackClicked through a DebouncingOnClickListener so quick
 * repeat taps are filtered.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class TeamUpHelpView$$ViewBinder<T extends TeamUpHelpView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = (ImageButton) finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onBackClicked(clicked);
      }
    });
    // The local view variable is reused for each label lookup; reassigning it does not affect the
    // listener already set on the back button.
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = (TextView) finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = (TextView) finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'");
    target.tryLabel = (TextView) finder.castView(view, R.id.tryLabel, "field 'tryLabel'");
    view = finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel = (TextView) finder.castView(view, R.id.standDownLabel, "field 'standDownLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = (TextView) finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
  }

  /**
   * All six fields are nulled, but the listener stays on the back button view; TeamUpHelpView
   * reaches this through ButterKnife.unbind when detached.
   */
  @Override public void unbind(T target) {
    target.backButton = null;
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tryLabel = null;
    target.standDownLabel = null;
    target.tipSecDetailLabel = null;
  }
}
