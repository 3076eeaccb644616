/*
 * Connects the settings layout to a settings view through the Butter Knife binder contract. bind
 * looks up each required child by resource id, casts it into the matching package-visible field of
 * the target, and attaches listeners that forward clicks, long clicks and switch changes to the
 * target's handler methods. unbind later clears the same fields so the views can be released. The
 * id, field and handler used at each step must stay in step with the annotations on the target
 * class, because nothing here reads those annotations.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

/**
 * Generic over the settings view and its subclasses, so one binder serves them all; the type bound
 * lets it write the target's fields and call its handlers directly.
 */
public class SettingsView$$ViewBinder<T extends SettingsView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, and each listener is attached through it right after
    // its lookup; moving a lookup away from its listener would attach that listener to the wrong
    // view.
    View view;
    // findRequiredView throws, with the quoted description in its message, when the id is absent
    // from source; lookups run in sequence, so a failure part way leaves the earlier fields
    // already assigned. castView then casts to the field's declared type, so a layout element of
    // the wrong class fails here rather than at first use.
    view = finder.findRequiredView(source, R.id.settingsLabel, "field 'settingsLabel'");
    target.settingsLabel = finder.castView(view, R.id.settingsLabel, "field 'settingsLabel'");
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    // The debouncing listener drops any click that arrives before the previous one has finished
    // dispatching, and that state is shared by every debounced listener, so two quick taps on
    // different buttons give only one handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The listener keeps a reference to target until it is replaced; unbind does not remove
        // it.
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.supportButton, "field 'supportButton' and method 'supportButton'");
    target.supportButton = finder.castView(view, R.id.supportButton, "field 'supportButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSupportClick();
      }
    });
    view = finder.findRequiredView(source, R.id.troubleshootingButton, "field 'troubleshootingButton' and method 'troubleshootingButton'");
    target.troubleshootingButton = finder.castView(view, R.id.troubleshootingButton, "field 'troubleshootingButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTroubleshootingClick();
      }
    });
    view = finder.findRequiredView(source, R.id.aliasLabel, "field 'aliasLabel'");
    target.aliasLabel = finder.castView(view, R.id.aliasLabel, "field 'aliasLabel'");
    view = finder.findRequiredView(source, R.id.aliasNameLabel, "field 'aliasNameLabel'");
    target.aliasNameLabel = finder.castView(view, R.id.aliasNameLabel, "field 'aliasNameLabel'");
    view = finder.findRequiredView(source, R.id.activateAVSLabel, "field 'activateAVSLabel'");
    target.activateAvsLabel = finder.castView(view, R.id.activateAVSLabel, "field 'activateAVSLabel'");
    // The layout id and description use the short name while the field is editAliasButton; only
    // the field assignment and the handler call have to match the target's members.
    view = finder.findRequiredView(source, R.id.editAButton, "field 'editAButton' and method 'editButton'");
    target.editAliasButton = finder.castView(view, R.id.editAButton, "field 'editAButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onEditAliasClick();
      }
    });
    view = finder.findRequiredView(source, R.id.superPowerLabel, "field 'superPowerLabel'");
    target.superPowerLabel = finder.castView(view, R.id.superPowerLabel, "field 'superPowerLabel'");
    view = finder.findRequiredView(source, R.id.superPowerNameLabel, "field 'superPowerNameLabel'");
    target.superPowerNameLabel = finder.castView(view, R.id.superPowerNameLabel, "field 'superPowerNameLabel'");
    view = finder.findRequiredView(source, R.id.editSPButton, "field 'editSPButton' and method 'editSPButton'");
    target.editSuperPowerButton = finder.castView(view, R.id.editSPButton, "field 'editSPButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onEditSuperPowerClick();
      }
    });
    view = finder.findRequiredView(source, R.id.wifiLabel, "field 'wifiLabel'");
    target.wifiLabel = finder.castView(view, R.id.wifiLabel, "field 'wifiLabel'");
    view = finder.findRequiredView(source, R.id.wifiNameLabel, "field 'wifiNameLabel'");
    target.wifiNameLabel = finder.castView(view, R.id.wifiNameLabel, "field 'wifiNameLabel'");
    view = finder.findRequiredView(source, R.id.editWifiButton, "field 'editWifiButton' and method 'editWifiButton'");
    target.editWifiButton = finder.castView(view, R.id.editWifiButton, "field 'editWifiButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onEditWifiClick();
      }
    });
    view = finder.findRequiredView(source, R.id.volumeControlLabel, "field 'volumeControlLabel'");
    target.volumeControlLabel = finder.castView(view, R.id.volumeControlLabel, "field 'volumeControlLabel'");
    view = finder.findRequiredView(source, R.id.volumeControlSwitch, "field 'volumeControlSwitch' and method 'volumeControlSwitch'");
    target.volumeControlSwitch = finder.castView(view, R.id.volumeControlSwitch, "field 'volumeControlSwitch'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          // Switch changes are not debounced and fire for programmatic changes as well as taps;
          // isChecked is not passed on, so the handler reads the switch itself.
          target.onVolumeControlChanged();
        }
      });
    view = finder.findRequiredView(source, R.id.updateButton, "field 'updateButton' and method 'updateButton'");
    target.updateButton = finder.castView(view, R.id.updateButton, "field 'updateButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUpdateClick();
      }
    });
    view = finder.findRequiredView(source, R.id.powerOffButton, "field 'powerOffButton' and method 'powerOffButton'");
    target.powerOffButton = finder.castView(view, R.id.powerOffButton, "field 'powerOffButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPowerOffClick();
      }
    });
    view = finder.findRequiredView(source, R.id.batteryView, "field 'batteryView'");
    target.batteryView = finder.castView(view, R.id.batteryView, "field 'batteryView'");
    view = finder.findRequiredView(source, R.id.batteryPercentage, "field 'batteryPercentage'");
    target.batteryPercentage = finder.castView(view, R.id.batteryPercentage, "field 'batteryPercentage'");
    view = finder.findRequiredView(source, R.id.batteryLabel, "field 'batteryLabel'");
    target.batteryLabel = finder.castView(view, R.id.batteryLabel, "field 'batteryLabel'");
    // The sign-in and sign-out buttons are both required here even though the target hides one of
    // them at a time.
    view = finder.findRequiredView(source, R.id.login_with_amazon, "field 'login_with_amazon' and method 'loginWithAmazon'");
    target.loginWithAmazonButton = finder.castView(view, R.id.login_with_amazon, "field 'login_with_amazon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoginWithAmazonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.logOut, "field 'logOut' and method 'logOutAmazon'");
    target.logOutButton = finder.castView(view, R.id.logOut, "field 'logOut'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLogOutAmazonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.avsLayout, "field 'avsLayout'");
    target.avsLayout = finder.castView(view, R.id.avsLayout, "field 'avsLayout'");
    view = finder.findRequiredView(source, R.id.dspSwitch, "field 'dspSwitch' and method 'dspSwitch'");
    target.dspSwitch = finder.castView(view, R.id.dspSwitch, "field 'dspSwitch'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          // Same forwarding as the volume switch; the target reverts the switch itself when the
          // change cannot be applied.
          target.onDspSwitchChanged();
        }
      });
    view = finder.findRequiredView(source, R.id.dspLabel, "field 'dspLabel'");
    target.dspLabel = finder.castView(view, R.id.dspLabel, "field 'dspLabel'");
    view = finder.findRequiredView(source, R.id.dspLayout, "field 'dspLayout'");
    target.dspLayout = finder.castView(view, R.id.dspLayout, "field 'dspLayout'");
    // This icon gets only a long-click listener and no field, so unbind has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.fullVolumeIcon, "method 'fullVolumeIcon'");
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View clicked) {
          // The target's return value decides whether the long press is consumed; false leaves it
          // unconsumed for other touch handling.
          return target.onFullVolumeIconLongClick();
        }
      });
  }

  /**
   * Releases the view references held by the target; the listeners set in bind stay on the views.
   */
  @Override
  public void unbind(T target) {
    // Each of the 27 fields assigned in bind is nulled here; a field added to bind must be added
    // here too or the target keeps that view after unbind.
    target.settingsLabel = null;
    target.backButton = null;
    target.supportButton = null;
    target.troubleshootingButton = null;
    target.aliasLabel = null;
    target.aliasNameLabel = null;
    target.activateAvsLabel = null;
    target.editAliasButton = null;
    target.superPowerLabel = null;
    target.superPowerNameLabel = null;
    target.editSuperPowerButton = null;
    target.wifiLabel = null;
    target.wifiNameLabel = null;
    target.editWifiButton = null;
    target.volumeControlLabel = null;
    target.volumeControlSwitch = null;
    target.updateButton = null;
    target.powerOffButton = null;
    target.batteryView = null;
    target.batteryPercentage = null;
    target.batteryLabel = null;
    target.loginWithAmazonButton = null;
    target.logOutButton = null;
    target.avsLayout = null;
    target.dspSwitch = null;
    target.dspLabel = null;
    target.dspLayout = null;
  }
}
