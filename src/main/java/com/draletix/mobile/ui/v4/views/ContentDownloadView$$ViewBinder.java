/*
 * Binds the views and click handlers of a ContentDownloadView to its annotated fields and methods,
 * and clears those fields again on unbind. bind looks up each view by resource id under the given
 * source, casts it into the matching target field, and attaches listeners that forward long clicks
 * on the updating label and clicks on the start button to the target.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

/**
 * The type bound ties this binder to ContentDownloadView, so the generic target can reach its
 * package-private fields directly.
 */
public class ContentDownloadView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.ContentDownloadView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception naming this field and method when the layout has no
    // view with this id, so every view below must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.updatingLabel, "field 'updatingLabel' and method 'updatingLabel'");
    target.updatingLabel = finder.castView(view, R.id.updatingLabel, "field 'updatingLabel'");
    // The long-click result is whatever the target returns, so returning false there leaves the
    // event unconsumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onUpdatingLabelLongClick();
      }
    });
    view = finder.findRequiredView(source, R.id.beginTrainingLabel, "field 'beginTrainingLabel'");
    target.beginTrainingLabel = finder.castView(view, R.id.beginTrainingLabel, "field 'beginTrainingLabel'");
    view = finder.findRequiredView(source, R.id.firmwareProgressBar, "field 'firmwareProgressBar'");
    target.firmwareProgressBar = finder.castView(view, R.id.firmwareProgressBar, "field 'firmwareProgressBar'");
    view = finder.findRequiredView(source, R.id.softwareProgressBar, "field 'softwareProgressBar'");
    target.softwareProgressBar = finder.castView(view, R.id.softwareProgressBar, "field 'softwareProgressBar'");
    view = finder.findRequiredView(source, R.id.contentProgressBar, "field 'contentProgressBar'");
    target.contentProgressBar = finder.castView(view, R.id.contentProgressBar, "field 'contentProgressBar'");
    view = finder.findRequiredView(source, R.id.startButton, "field 'startButton' and method 'startButtonClicked'");
    target.startButton = finder.castView(view, R.id.startButton, "field 'startButton'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a rapid double
    // tap does not call startButtonClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startButtonClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the field references are cleared here; the listeners set in bind stay attached to the
    // views.
    target.updatingLabel = null;
    target.beginTrainingLabel = null;
    target.firmwareProgressBar = null;
    target.softwareProgressBar = null;
    target.contentProgressBar = null;
    target.startButton = null;
  }
}
