/*
 * Copies each view found by id in the inflated layout into the matching field of a
 * FightVillainsView, and wires the help and back buttons to that view's click handlers. Every
 * lookup is required, so bind needs the layout holding these ids to exist already, and it fails
 * when an id is missing or its view does not match the field's type. unbind clears the same eight
 * fields, so the host drops its references to the views.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class FightVillainsView$$ViewBinder<T extends com.draletix.mobile.ui.v4.views.FightVillainsView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header, "field 'header'");
    target.header = finder.castView(view, R.id.header, "field 'header'");
    view = finder.findRequiredView(source, R.id.headerWebs, "field 'headerWebs'");
    target.headerWebs = finder.castView(view, R.id.headerWebs, "field 'headerWebs'");
    view = finder.findRequiredView(source, R.id.headerBorder, "field 'headerBorder'");
    target.headerBorder = finder.castView(view, R.id.headerBorder, "field 'headerBorder'");
    view = finder.findRequiredView(source, R.id.titleLabel, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.titleLabel, "field 'titleLabel'");
    // The help button is stored and also given a debouncing click listener that forwards to
    // onHelpClick, so rapid repeated taps are folded together.
    view = finder.findRequiredView(source, R.id.helpButton, "field 'helpButton' and method 'helpButton'");
    target.helpButton = finder.castView(view, R.id.helpButton, "field 'helpButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onHelpClick();
      }
    });
    // The back button is wired the same way and forwards to onBackClick.
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.refreshLayout, "field 'refreshLayout'");
    target.refreshLayout = finder.castView(view, R.id.refreshLayout, "field 'refreshLayout'");
    // The layout id is list but the field it fills is listView, so renaming either side must keep
    // this pairing.
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.listView = finder.castView(view, R.id.list, "field 'list'");
  }

  /**
   * Nulls every field set in bind; using any of these fields on the target throws a
   * NullPointerException until bind runs again.
   */
  @Override public void unbind(T target) {
    target.header = null;
    target.headerWebs = null;
    target.headerBorder = null;
    target.titleLabel = null;
    target.helpButton = null;
    target.backButton = null;
    target.refreshLayout = null;
    target.listView = null;
  }
}
