/*
 * Attaches DashboardView's child views and click handlers to its fields and methods, and detaches
 * the fields again. bind looks up each view by id in source. It stores the view in the matching
 * target field, cast to that field's type, and for some ids it also installs a listener that calls
 * a DashboardView handler. unbind runs on detach and nulls every field that bind set, so
 * DashboardView must not touch those fields between unbind and the next bind.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

/**
 * Implements ButterKnife.ViewBinder for any DashboardView subtype, so ButterKnife.bind(this) and
 * ButterKnife.unbind(this) inside DashboardView end up in bind and unbind below.
 */
public class DashboardView$$ViewBinder<T extends DashboardView> implements ButterKnife.ViewBinder<T> {
  /**
   * One pattern repeats for each id: findRequiredView fails with the quoted description if the id
   * is absent from source, then castView fails with the field description if the view is not of
   * the declared field type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The same local view is reused, so each listener must be attached before view is reassigned
    // to the next id.
    view = finder.findRequiredView(source, R.id.settingsButton, "field 'settingsButton' and method 'settingsButton'");
    target.settingsButton = finder.castView(view, R.id.settingsButton, "field 'settingsButton'");
    // ButterKnife's DebouncingOnClickListener drops further debounced clicks until a message it
    // posts to the view has run, so a quick double tap cannot open two screens.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // openSettings takes no argument, so the clicked view p0 is dropped; the other click
          // handlers below receive it.
          target.openSettings();
        }
      });
    // superPowerLabel only gets its field set; its click behaviour, if any, is not wired here.
    view = finder.findRequiredView(source, R.id.superPowerLabel, "field 'superPowerLabel'");
    target.superPowerLabel = finder.castView(view, R.id.superPowerLabel, "field 'superPowerLabel'");
    view = finder.findRequiredView(source, R.id.gmLabel, "field 'gmLabel' and method 'gmLabel'");
    target.gmLabel = finder.castView(view, R.id.gmLabel, "field 'gmLabel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onGuardClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.alarmLabel, "field 'alarmLabel' and method 'alarmLabel'");
    target.alarmLabel = finder.castView(view, R.id.alarmLabel, "field 'alarmLabel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAlarmClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.slideLabel, "field 'slideLabel'");
    target.slideLabel = finder.castView(view, R.id.slideLabel, "field 'slideLabel'");
    view = finder.findRequiredView(source, R.id.powerLabel, "field 'powerLabel'");
    target.powerLabel = finder.castView(view, R.id.powerLabel, "field 'powerLabel'");
    view = finder.findRequiredView(source, R.id.statusLabel, "field 'statusLabel'");
    target.statusLabel = finder.castView(view, R.id.statusLabel, "field 'statusLabel'");
    view = finder.findRequiredView(source, R.id.hangoutButton, "field 'hangoutButton' and method 'hangoutButton'");
    target.hangoutButton = finder.castView(view, R.id.hangoutButton, "field 'hangoutButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onHangoutClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.teamupButton, "field 'teamupButton' and method 'teamupButton'");
    target.teamupButton = finder.castView(view, R.id.teamupButton, "field 'teamupButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTeamUpClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nameOneLabel, "field 'nameOneLabel'");
    target.nameOneLabel = finder.castView(view, R.id.nameOneLabel, "field 'nameOneLabel'");
    view = finder.findRequiredView(source, R.id.nameTwoLabel, "field 'nameTwoLabel'");
    target.nameTwoLabel = finder.castView(view, R.id.nameTwoLabel, "field 'nameTwoLabel'");
    view = finder.findRequiredView(source, R.id.fightButton, "field 'fightButton' and method 'fightButton'");
    target.fightButton = finder.castView(view, R.id.fightButton, "field 'fightButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFightClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.header, "field 'header'");
    target.header = finder.castView(view, R.id.header, "field 'header'");
    view = finder.findRequiredView(source, R.id.headerBorder, "field 'headerBorder'");
    target.headerBorder = finder.castView(view, R.id.headerBorder, "field 'headerBorder'");
    view = finder.findRequiredView(source, R.id.alarmStatus, "field 'alarmStatus'");
    target.alarmStatus = finder.castView(view, R.id.alarmStatus, "field 'alarmStatus'");
    view = finder.findRequiredView(source, R.id.gmStatus, "field 'gmStatus'");
    target.gmStatus = finder.castView(view, R.id.gmStatus, "field 'gmStatus'");
    view = finder.findRequiredView(source, R.id.volumeSeekbar, "field 'volumeSeekbar'");
    target.volumeSeekbar = finder.castView(view, R.id.volumeSeekbar, "field 'volumeSeekbar'");
    view = finder.findRequiredView(source, R.id.batteryIcon, "field 'batteryIcon'");
    target.batteryIcon = finder.castView(view, R.id.batteryIcon, "field 'batteryIcon'");
    view = finder.findRequiredView(source, R.id.alertIcon, "field 'alertIcon'");
    target.alertIcon = finder.castView(view, R.id.alertIcon, "field 'alertIcon'");
    view = finder.findRequiredView(source, R.id.chargingIcon, "field 'chargingIcon'");
    target.chargingIcon = finder.castView(view, R.id.chargingIcon, "field 'chargingIcon'");
    view = finder.findRequiredView(source, R.id.heroNameIcon, "field 'heroNameIcon'");
    target.heroNameIcon = finder.castView(view, R.id.heroNameIcon, "field 'heroNameIcon'");
    view = finder.findRequiredView(source, R.id.heroNameOneIcon, "field 'heroNameOneIcon'");
    target.heroNameOneIcon = finder.castView(view, R.id.heroNameOneIcon, "field 'heroNameOneIcon'");
    view = finder.findRequiredView(source, R.id.powerSlider, "field 'powerSlider'");
    target.powerSlider = finder.castView(view, R.id.powerSlider, "field 'powerSlider'");
    view = finder.findRequiredView(source, R.id.thumb, "field 'thumb'");
    // thumb and progressView are declared as plain View, so no cast is needed and the found view
    // is stored as is.
    target.thumb = view;
    view = finder.findRequiredView(source, R.id.progressView, "field 'progressView'");
    target.progressView = view;
    view = finder.findRequiredView(source, R.id.slideIcon, "field 'slideIcon'");
    target.slideIcon = finder.castView(view, R.id.slideIcon, "field 'slideIcon'");
    // helpButton is bound only for its click handler and has no field, so unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.helpButton, "method 'helpButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.openHelp();
        }
      });
    view = finder.findRequiredView(source, R.id.fullVolumeIcon, "method 'fullVolumeIcon'");
    // The long click uses a plain View.OnLongClickListener with no debouncing, and it returns the
    // target's value to Android as the "consumed" flag; onVolumeLongPress returns false.
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          return target.onVolumeLongPress();
        }
      });
  }

  /**
   * Clears each field that bind set, in the same order; the listeners stay on the views and still
   * hold the target.
   */
  @Override public void unbind(T target) {
    target.settingsButton = null;
    target.superPowerLabel = null;
    target.gmLabel = null;
    target.alarmLabel = null;
    target.slideLabel = null;
    target.powerLabel = null;
    target.statusLabel = null;
    target.hangoutButton = null;
    target.teamupButton = null;
    target.nameOneLabel = null;
    target.nameTwoLabel = null;
    target.fightButton = null;
    target.header = null;
    target.headerBorder = null;
    target.alarmStatus = null;
    target.gmStatus = null;
    target.volumeSeekbar = null;
    target.batteryIcon = null;
    target.alertIcon = null;
    target.chargingIcon = null;
    target.heroNameIcon = null;
    target.heroNameOneIcon = null;
    target.powerSlider = null;
    target.thumb = null;
    target.progressView = null;
    target.slideIcon = null;
  }
}
