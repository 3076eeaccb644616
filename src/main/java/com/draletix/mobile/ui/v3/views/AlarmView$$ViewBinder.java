/*
 * Wires an AlarmView to its layout for ButterKnife. bind looks up each required child by id in
 * source, casts it to the field's type and stores it in the target's fields. It also attaches
 * listeners that forward clicks and checked-state changes to AlarmView's handler methods. unbind
 * sets the same fields back to null. AlarmView calls ButterKnife.bind when attached to a window
 * and ButterKnife.unbind when detached, so the fields are usable only between those two calls.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

/**
 * The bound T accepts AlarmView or any subclass. The fields written here have no access modifier
 * in AlarmView, so this binder has to stay in the same package.
 */
public class AlarmView$$ViewBinder<T extends com.draletix.mobile.ui.v3.views.AlarmView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // This variable is reused for every lookup; after each findRequiredView it holds the view just
    // found, so any listener set right after attaches to that view.
    View view;
    // findRequiredView does not return null: if the id is absent it throws, and the quoted
    // description names the field in the error message.
    view = finder.findRequiredView(source, R.id.titleLabel, "field 'titleLabel'");
    // castView casts the found view to the type of the field it is assigned to. A layout element
    // of the wrong class therefore fails here rather than later in AlarmView.
    target.titleLabel = finder.castView(view, R.id.titleLabel, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.saveButton, "field 'saveButton' and method 'saveButton'");
    target.saveButton = finder.castView(view, R.id.saveButton, "field 'saveButton'");
    // DebouncingOnClickListener ignores a second click that arrives before the first has been
    // handled, so rapid taps on Save start only one save.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // The handler takes no arguments; AlarmView reads whatever state it needs from its own
        // fields.
        target.onSaveClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBackClicked();
      }
    });
    // The layout ids wheelOne and wheelTwo are stored in the fields hourWheel and minuteWheel, in
    // that order. Swapping the ids would swap which wheel AlarmView treats as hours.
    view = finder.findRequiredView(source, R.id.wheelOne, "field 'wheelOne'");
    target.hourWheel = finder.castView(view, R.id.wheelOne, "field 'wheelOne'");
    view = finder.findRequiredView(source, R.id.wheelTwo, "field 'wheelTwo'");
    target.minuteWheel = finder.castView(view, R.id.wheelTwo, "field 'wheelTwo'");
    // The cast to CompoundButton lets the switch report checked changes instead of clicks. The
    // listener fires on every change, including programmatic setChecked calls; AlarmView uses
    // setCheckedNoEvent where it wants no callback.
    view = finder.findRequiredView(source, R.id.enableAlarmSwitch, "field 'enableAlarmSwitch' and method 'enableAlarmSwitch'");
    target.enableAlarmSwitch = finder.castView(view, R.id.enableAlarmSwitch, "field 'enableAlarmSwitch'");
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(
      new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(android.widget.CompoundButton button, boolean isChecked) {
          // The isChecked argument is not passed on; onEnableAlarmChanged reads
          // enableAlarmSwitch.isChecked() itself.
          target.onEnableAlarmChanged();
        }
      });
    view = finder.findRequiredView(source, R.id.colonLabel, "field 'colonLabel'");
    target.colonLabel = finder.castView(view, R.id.colonLabel, "field 'colonLabel'");
    // The AM and PM labels are plain text views made clickable, each forwarding to its own
    // selection handler.
    view = finder.findRequiredView(source, R.id.amLabel, "field 'amLabel' and method 'amLabel'");
    target.amLabel = finder.castView(view, R.id.amLabel, "field 'amLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAmSelected();
      }
    });
    view = finder.findRequiredView(source, R.id.pmLabel, "field 'pmLabel' and method 'pmLabel'");
    target.pmLabel = finder.castView(view, R.id.pmLabel, "field 'pmLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPmSelected();
      }
    });
    view = finder.findRequiredView(source, R.id.repeatLabel, "field 'repeatLabel'");
    target.repeatLabel = finder.castView(view, R.id.repeatLabel, "field 'repeatLabel'");
    view = finder.findRequiredView(source, R.id.repeatSwitch, "field 'repeatSwitch' and method 'repeatSwitch'");
    target.repeatSwitch = finder.castView(view, R.id.repeatSwitch, "field 'repeatSwitch'");
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(
      new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(android.widget.CompoundButton button, boolean isChecked) {
          // The repeat switch forwards the same way as the enable switch, to onRepeatChanged.
          target.onRepeatChanged();
        }
      });
    // blocker, centerBG and both border views are stored as plain View without castView, since
    // their fields are declared as View.
    view = finder.findRequiredView(source, R.id.blocker, "field 'blocker'");
    target.blocker = view;
    view = finder.findRequiredView(source, R.id.centerBG, "field 'centerBG'");
    target.centerBG = view;
    view = finder.findRequiredView(source, R.id.redBorderOne, "field 'redBorderOne'");
    target.redBorderOne = view;
    view = finder.findRequiredView(source, R.id.redBorderTwo, "field 'redBorderTwo'");
    target.redBorderTwo = view;
    view = finder.findRequiredView(source, R.id.daysLayout, "field 'daysLayout'");
    target.daysLayout = finder.castView(view, R.id.daysLayout, "field 'daysLayout'");
    // All seven day buttons forward to the same onDayTapped. The clicked view is passed along so
    // that AlarmView can tell the day apart by the view's tag.
    view = finder.findRequiredView(source, R.id.monday, "field 'monday' and method 'dayTapped'");
    target.monday = finder.castView(view, R.id.monday, "field 'monday'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDayTapped(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tuesday, "field 'tuesday' and method 'dayTapped'");
    target.tuesday = finder.castView(view, R.id.tuesday, "field 'tuesday'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDayTapped(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.wednesday, "field 'wednesday' and method 'dayTapped'");
    target.wednesday = finder.castView(view, R.id.wednesday, "field 'wednesday'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDayTapped(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.thursday, "field 'thursday' and method 'dayTapped'");
    target.thursday = finder.castView(view, R.id.thursday, "field 'thursday'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDayTapped(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.friday, "field 'friday' and method 'dayTapped'");
    target.friday = finder.castView(view, R.id.friday, "field 'friday'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDayTapped(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.saturday, "field 'saturday' and method 'dayTapped'");
    target.saturday = finder.castView(view, R.id.saturday, "field 'saturday'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDayTapped(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.sunday, "field 'sunday' and method 'dayTapped'");
    target.sunday = finder.castView(view, R.id.sunday, "field 'sunday'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDayTapped(clickedView);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the fields are cleared here; the listeners set in bind stay attached to the views
    // themselves.
    target.titleLabel = null;
    target.saveButton = null;
    target.backButton = null;
    target.hourWheel = null;
    target.minuteWheel = null;
    target.enableAlarmSwitch = null;
    target.colonLabel = null;
    target.amLabel = null;
    target.pmLabel = null;
    target.repeatLabel = null;
    target.repeatSwitch = null;
    target.blocker = null;
    target.centerBG = null;
    target.redBorderOne = null;
    target.redBorderTwo = null;
    target.daysLayout = null;
    target.monday = null;
    target.tuesday = null;
    target.wednesday = null;
    target.thursday = null;
    target.friday = null;
    target.saturday = null;
    target.sunday = null;
  }
}
