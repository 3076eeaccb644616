/*
 * Binds IntroView's volume slider and tips pager fields to the views with those ids in the given
 * source. findRequiredView fails if an id is missing, and castView checks that the view has the
 * field's type.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.draletix.mobile.ui.v3.views.CustomViewPager;
import com.bravelio.spiderman.R;

public class IntroView$$ViewBinder<T extends IntroView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.volumeSeekbar, "field 'volumeSeekbar'");
    target.volumeSeekBar = (SeekBar) finder.castView(view, R.id.volumeSeekbar, "field 'volumeSeekbar'");
    view = finder.findRequiredView(source, R.id.tipsPager, "field 'tipsPager'");
    target.tipsPager = (CustomViewPager) finder.castView(view, R.id.tipsPager, "field 'tipsPager'");
  }

  /**
   * Clearing both fields drops the references to child views; IntroView reaches this through
   * ButterKnife.unbind in onDetachedFromWindow.
   */
  @Override public void unbind(T target) {
    target.volumeSeekBar = null;
    target.tipsPager = null;
  }
}
