/*
 * Connects SupportView's layout children to its fields and its buttons to its action methods, and
 * later releases those fields. bind looks up each required child of source by resource id, casts
 * it to the field's declared type and stores it on target. For the back, feedback, diagnostics,
 * disconnect, reset and troubleshooting buttons it also attaches a click listener that forwards to
 * the matching method on target. unbind sets to null all fifteen fields that bind assigned, so a
 * detached view no longer holds its children; SupportView calls bind when attached and unbind when
 * detached.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

/**
 * The type bound on T lets this class assign SupportView's package-private fields directly.
 */
public class SupportView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.SupportView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so each listener below attaches to the view found just
    // before it.
    View view;
    // findRequiredView fails with this description if source has no child with the id, so every id
    // listed here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.supportLabel, "field 'supportLabel'");
    target.supportLabel = finder.castView(view, R.id.supportLabel, "field 'supportLabel'");
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    // The debouncing listener ignores clicks that arrive right after one it has just handled, so a
    // double tap does not run an action twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed through; goBack does not use it.
        target.goBack(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.deviceIDTitleLabel, "field 'deviceIDTitleLabel'");
    target.deviceIDTitleLabel = finder.castView(view, R.id.deviceIDTitleLabel, "field 'deviceIDTitleLabel'");
    view = finder.findRequiredView(source, R.id.deviceIDLabel, "field 'deviceIDLabel'");
    target.deviceIDLabel = finder.castView(view, R.id.deviceIDLabel, "field 'deviceIDLabel'");
    view = finder.findRequiredView(source, R.id.firmwareTitleLabel, "field 'firmwareTitleLabel'");
    target.firmwareTitleLabel = finder.castView(view, R.id.firmwareTitleLabel, "field 'firmwareTitleLabel'");
    view = finder.findRequiredView(source, R.id.firmwareLabel, "field 'firmwareLabel'");
    target.firmwareLabel = finder.castView(view, R.id.firmwareLabel, "field 'firmwareLabel'");
    view = finder.findRequiredView(source, R.id.softwareTitleLabel, "field 'softwareTitleLabel'");
    target.softwareTitleLabel = finder.castView(view, R.id.softwareTitleLabel, "field 'softwareTitleLabel'");
    view = finder.findRequiredView(source, R.id.softwareLabel, "field 'softwareLabel'");
    target.softwareLabel = finder.castView(view, R.id.softwareLabel, "field 'softwareLabel'");
    view = finder.findRequiredView(source, R.id.mobileTitleLabel, "field 'mobileTitleLabel'");
    target.mobileTitleLabel = finder.castView(view, R.id.mobileTitleLabel, "field 'mobileTitleLabel'");
    view = finder.findRequiredView(source, R.id.mobileLabel, "field 'mobileLabel'");
    target.mobileLabel = finder.castView(view, R.id.mobileLabel, "field 'mobileLabel'");
    view = finder.findRequiredView(source, R.id.feedbackButton, "field 'feedbackButton' and method 'feedbackButton'");
    target.feedbackButton = finder.castView(view, R.id.feedbackButton, "field 'feedbackButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendFeedback(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendDiagButton, "field 'sendDiagButton' and method 'sendDiagButton'");
    target.sendDiagButton = finder.castView(view, R.id.sendDiagButton, "field 'sendDiagButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendDiagnostics(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.disconnectButton, "field 'disconnectButton' and method 'disconnectButton'");
    target.disconnectButton = finder.castView(view, R.id.disconnectButton, "field 'disconnectButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // disconnectToy takes no argument, so the clicked view is dropped.
        target.disconnectToy();
      }
    });
    view = finder.findRequiredView(source, R.id.resetButton, "field 'resetButton' and method 'resetButton'");
    target.resetButton = finder.castView(view, R.id.resetButton, "field 'resetButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetHistory();
      }
    });
    view = finder.findRequiredView(source, R.id.troubleButton, "field 'troubleButton' and method 'troubleButton'");
    target.troubleButton = finder.castView(view, R.id.troubleButton, "field 'troubleButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openTroubleshooting();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Clears every reference set in bind, in the same set of fields, so the view tree can be
    // released while the target object lives on.
    target.supportLabel = null;
    target.backButton = null;
    target.deviceIDTitleLabel = null;
    target.deviceIDLabel = null;
    target.firmwareTitleLabel = null;
    target.firmwareLabel = null;
    target.softwareTitleLabel = null;
    target.softwareLabel = null;
    target.mobileTitleLabel = null;
    target.mobileLabel = null;
    target.feedbackButton = null;
    target.sendDiagButton = null;
    target.disconnectButton = null;
    target.resetButton = null;
    target.troubleButton = null;
  }
}
