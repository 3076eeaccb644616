/*
 * Assigns the listen label and the volume slider found in an IntroView's layout to its fields,
 * failing if either id is missing, and clears both fields on unbind.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class IntroView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.IntroView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listenLabel, "field 'listenLabel'");
    target.listenLabel = finder.castView(view, R.id.listenLabel, "field 'listenLabel'");
    view = finder.findRequiredView(source, R.id.volumeSeekbar, "field 'volumeSeekbar'");
    target.volumeSeekbar = finder.castView(view, R.id.volumeSeekbar, "field 'volumeSeekbar'");
  }

  /**
   * Called through the view's detach; the fields stay null until the next attach binds them again.
   */
  @Override public void unbind(T target) {
    target.listenLabel = null;
    target.volumeSeekbar = null;
  }
}
