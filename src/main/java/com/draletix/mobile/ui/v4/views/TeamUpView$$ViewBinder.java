/*
 * Connects a TeamUpView to the views of its inflated layout. bind looks up each id in the source,
 * casts it to the target field's type and stores it, then hooks the help and back buttons to the
 * view's click handlers. unbind clears those same eight fields. TeamUpView reaches this through
 * ButterKnife.bind on attach and ButterKnife.unbind on detach, so the fields are non-null only
 * between those two calls.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class TeamUpView$$ViewBinder<T extends TeamUpView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source, and the quoted text names the
    // field in that error, so each of these ids has to exist in the layout.
    view = finder.findRequiredView(source, R.id.header, "field 'header'");
    target.header = finder.castView(view, R.id.header, "field 'header'");
    view = finder.findRequiredView(source, R.id.headerWebs, "field 'headerWebs'");
    target.headerWebs = finder.castView(view, R.id.headerWebs, "field 'headerWebs'");
    view = finder.findRequiredView(source, R.id.headerBorder, "field 'headerBorder'");
    target.headerBorder = finder.castView(view, R.id.headerBorder, "field 'headerBorder'");
    view = finder.findRequiredView(source, R.id.titleLabel, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.titleLabel, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.helpButton, "field 'helpButton' and method 'helpButton'");
    target.helpButton = finder.castView(view, R.id.helpButton, "field 'helpButton'");
    // The debouncing listener filters rapid repeated taps before calling onHelpClick; the tapped
    // view itself is not passed on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onHelpClick();
      }
    });
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.refreshLayout, "field 'refreshLayout'");
    target.refreshLayout = finder.castView(view, R.id.refreshLayout, "field 'refreshLayout'");
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
  }

  /**
   * Nulls each bound field so the target holds no views after detach.
   */
  @Override public void unbind(T target) {
    target.header = null;
    target.headerWebs = null;
    target.headerBorder = null;
    target.titleLabel = null;
    target.helpButton = null;
    target.backButton = null;
    target.refreshLayout = null;
    target.list = null;
  }
}
