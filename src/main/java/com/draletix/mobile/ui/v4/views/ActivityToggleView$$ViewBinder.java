/*
 * Wires the four subviews of an ActivityToggleView to its fields and sends taps on the press
 * overlay to onPackClicked; unbind clears the same four fields again. bind needs the layout
 * already inflated into source, since findRequiredView fails when an id is absent.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zhy.autolayout.R;

public class ActivityToggleView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.ActivityToggleView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.thumbImage = finder.castView(view, R.id.image, "field 'image'");
    // The overlay is kept as a plain View and also carries the click listener;
    // DebouncingOnClickListener drops further taps until it re-enables on the next main-thread
    // pass, so a quick double tap does not play the pack twice.
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.imagePressOverlay, "field 'imagePressOverlay' and method 'imagePressOverlay'");
    target.pressOverlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPackClicked(p0);
      }
    });
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.imageBG, "field 'imageBG'");
    target.backgroundImage = finder.castView(view, com.bravelio.spiderman.R.id.imageBG, "field 'imageBG'");
    view = finder.findRequiredView(source, com.bravelio.spiderman.R.id.rootView, "field 'rootView'");
    target.rootView = finder.castView(view, com.bravelio.spiderman.R.id.rootView, "field 'rootView'");
  }

  @Override public void unbind(T target) {
    target.thumbImage = null;
    target.pressOverlay = null;
    target.backgroundImage = null;
    target.rootView = null;
  }
}
