/*
 * Connects a MoreOptionsView to its back button, title and subtitle labels and options list by id.
 * A tap on the back button calls the target's onBackClicked, and unbind nulls all four fields
 * again.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class MoreOptionsView$$ViewBinder<T extends MoreOptionsView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClicked();
      }
    });
    // The remaining three views are stored only, with no listeners. Each lookup is required, so a
    // layout lacking any of these ids fails when binding.
    view = finder.findRequiredView(source, R.id.titleLabel, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.titleLabel, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.subTitleLabel, "field 'subTitleLabel'");
    target.subTitleLabel = finder.castView(view, R.id.subTitleLabel, "field 'subTitleLabel'");
    view = finder.findRequiredView(source, R.id.optionsList, "field 'optionsList'");
    target.optionsList = finder.castView(view, R.id.optionsList, "field 'optionsList'");
  }

  @Override public void unbind(T target) {
    target.backButton = null;
    target.titleLabel = null;
    target.subTitleLabel = null;
    target.optionsList = null;
  }
}
