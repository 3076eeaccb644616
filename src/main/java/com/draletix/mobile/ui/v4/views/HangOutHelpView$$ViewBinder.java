/*
 * Ties HangOutHelpView's eight fields to views in its layout. It routes a debounced backButton
 * click to onBackClicked, passing the clicked view along. unbind sets each of the eight fields to
 * null.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class HangOutHelpView$$ViewBinder<T extends HangOutHelpView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Holds backButton's lookup, so the same view gets both the field cast and the click listener.
    View view;
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClicked(p0);
      }
    });
    // Each of these ids is required. If the layout lacks one, bind fails with an error naming the
    // field from the description string.
    target.tipDetailLabel = finder.castView((View) finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'"), R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tapLabel = finder.castView((View) finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'"), R.id.tapLabel, "field 'tapLabel'");
    target.tryLabel = finder.castView((View) finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'"), R.id.tryLabel, "field 'tryLabel'");
    target.standDownLabel = finder.castView((View) finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'"), R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel2 = finder.castView((View) finder.findRequiredView(source, R.id.standDownLabel2, "field 'standDownLabel2'"), R.id.standDownLabel2, "field 'standDownLabel2'");
    target.standDownLabel3 = finder.castView((View) finder.findRequiredView(source, R.id.standDownLabel3, "field 'standDownLabel3'"), R.id.standDownLabel3, "field 'standDownLabel3'");
    target.tipSecDetailLabel = finder.castView((View) finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'"), R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
  }

  @Override public void unbind(T target) {
    target.backButton = null;
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tryLabel = null;
    target.standDownLabel = null;
    target.standDownLabel2 = null;
    target.standDownLabel3 = null;
    target.tipSecDetailLabel = null;
  }
}
