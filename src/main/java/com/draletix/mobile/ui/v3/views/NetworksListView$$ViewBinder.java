/*
 * Binds NetworksListView's view fields to the views with matching ids in the inflated layout and
 * wires the back button's click to onBackButtonClicked; unbind clears those fields again.
 */
package com.draletix.mobile.ui.v3.views;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.draletix.mobile.ui.views.CustomTextView;
import com.bravelio.spiderman.R;

public class NetworksListView$$ViewBinder<T extends NetworksListView> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView and castView pair looks up an id in source and casts it to the field's
   * type; the description string names the field in the error thrown when the view is missing or
   * has the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wifiSetupLabel, "field 'wifiSetupLabel'");
    target.wifiSetupLabel = (CustomTextView) finder.castView(view, R.id.wifiSetupLabel, "field 'wifiSetupLabel'");
    view = finder.findRequiredView(source, R.id.wifiSetupDescLabel, "field 'wifiSetupDescLabel'");
    target.wifiSetupDescLabel = (CustomTextView) finder.castView(view, R.id.wifiSetupDescLabel, "field 'wifiSetupDescLabel'");
    view = finder.findRequiredView(source, R.id.macLabel, "field 'macLabel'");
    target.macLabel = (CustomTextView) finder.castView(view, R.id.macLabel, "field 'macLabel'");
    view = finder.findRequiredView(source, R.id.networksList, "field 'networksList'");
    target.networksList = (ListView) finder.castView(view, R.id.networksList, "field 'networksList'");
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = (ImageButton) finder.castView(view, R.id.backButton, "field 'backButton'");
    // DebouncingOnClickListener ignores repeat clicks in quick succession, so a fast double tap
    // goes back only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onBackButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.refreshLayout, "field 'refreshLayout'");
    target.refreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.refreshLayout, "field 'refreshLayout'");
  }

  /**
   * Only the fields are nulled; the click listener set in bind stays on the back button view.
   */
  @Override public void unbind(T target) {
    target.wifiSetupLabel = null;
    target.wifiSetupDescLabel = null;
    target.macLabel = null;
    target.networksList = null;
    target.backButton = null;
    target.refreshLayout = null;
  }
}
