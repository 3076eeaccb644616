/*
 * A screen for the current toy's guard setting, shown through FlowManager. When attached to a
 * window, it binds its views, subscribes to "kProfilesDownloadedNotification" and calls
 * refreshViews. refreshViews styles the switch and labels, then sets the switch from the profile's
 * "guardSet" string. Toggling the switch writes "guardSet" and sends the toy an activity. It then
 * saves and posts that same notification through the executor, and handleNotification brings the
 * switch back in line with the stored value. Detaching unbinds and unsubscribes, so the whole
 * cycle starts again on each attach.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.kyleduo.switchbutton.SwitchButton;
import com.draletix.NotificationCenter;
import com.draletix.Profile;
import com.draletix.android.Application;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

/**
 * 守护模式
 */
@SuppressLint("NewApi")
public class GuardModeView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver,FlowPage{

    @Bind(R.id.backButton)
    ImageButton backButton;
    @Bind(R.id.titleLabel)
    CustomTextView titleLabel;
    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;
    @Bind(R.id.tapLabel)
    TextView tapLabel;
    @Bind(R.id.firstActivityLabel)
    TextView firstActivityLabel;
    @Bind(R.id.secondActivityLabel)
    TextView secondActivityLabel;
    @Bind(R.id.tryOneLabel)
    TextView tryOneLabel;
    @Bind(R.id.tryTwoLabel)
    TextView tryTwoLabel;
    @Bind(R.id.enableGMSwitch)
    SwitchButton enableGMSwitch;

    /**
     * Reused on every save; onSaveInstanceState stores the parent's state in it under the class
     * name.
     */
    Bundle savedState = new Bundle();

    /**
     * The profile of toyController. It is read again on each refresh, toggle and notification,
     * rather than reused from the last read.
     */
    private Profile settings;

    /**
     * Set in refreshViews to CharacterManager's current toy. onGuardToggled and handleNotification
     * both use it, so they depend on refreshViews having run during attach.
     */
    private ToyDevice toyController;

    public GuardModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the framework call onSaveInstanceState for this view; the framework also needs the
        // view to have an id.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Binding happens on each attach, not in the constructor, because onDetachedFromWindow
            // unbinds and a re-attached view needs its fields again.
            ButterKnife.bind(this);
            // Registered only while the view is attached; it is removed in onDetachedFromWindow
            // under the same name.
            NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification",this);
            refreshViews();
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
        NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification",this);
    }

    /**
     * Wraps the parent's state in savedState under the class name, so onRestoreInstanceState can
     * unwrap it with the same key.
     */
    @Override protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    public void refreshViews() {

        // The size is scaled from the design width: on a screen twice the design width, 85 becomes
        // 170 px. The same value is used for both the thumb size and the back radius.
        int thumbDimen = AutoUtils.getPercentWidthSize(85);

        enableGMSwitch.setThumbDrawable(createThumbDrawable(thumbDimen));
        enableGMSwitch.setBackRadius(thumbDimen);

        int margin = AutoUtils.getPercentWidthSize(12);

        // Negative margins of 12 scaled units on all four sides let the thumb extend past the
        // track's edges by that amount.
        enableGMSwitch.setThumbMargin(-margin, -margin, -margin, -margin);

        titleLabel.setTypeface( Fonts.getTypeface(Fonts.TITLE_FONT));
        tipDetailLabel.setTypeface( Fonts.getTypeface(Fonts.BODY_FONT));
        tapLabel.setTypeface( Fonts.getTypeface(Fonts.BODY_FONT));
        tryOneLabel.setTypeface( Fonts.getTypeface(Fonts.BODY_FONT));
        firstActivityLabel.setTypeface( Fonts.getTypeface(Fonts.BODY_FONT));
        tryTwoLabel.setTypeface( Fonts.getTypeface(Fonts.BODY_FONT));
        secondActivityLabel.setTypeface( Fonts.getTypeface(Fonts.BODY_FONT));

        // Read again on each refresh, so the screen reflects whichever toy is current at attach
        // time.
        toyController = CharacterManager.getInstance().getCurrentToy();
        settings = toyController.getProfile();

        // Boolean.parseBoolean returns true only for "true" in any letter case. A null, missing or
        // other value reads as off.
        boolean guard = Boolean.parseBoolean(settings.getString("guardSet"));

        // setCheckedNoEvent skips onGuardToggled, so showing the stored value sends no command to
        // the toy.
        enableGMSwitch.setCheckedNoEvent(guard);
    }

    /* (non-Javadoc)
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override protected void onRestoreInstanceState(Parcelable state) {

        // Only a Bundle is unwrapped, using the class-name key. Any other Parcelable goes to the
        // parent unchanged.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }

        super.onRestoreInstanceState(state);
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#dispatchFreezeSelfOnly(android.util.SparseArray)
     */
    @Override protected void dispatchSaveInstanceState(SparseArray< Parcelable > container) {
        // Freezes only this view's own state, not its children's. The switch and labels therefore
        // keep nothing across a save, and refreshViews sets them again from the profile.
        dispatchFreezeSelfOnly(container);
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#dispatchThawSelfOnly(android.util.SparseArray)
     */
    @Override protected void dispatchRestoreInstanceState(SparseArray< Parcelable > container) {
        // Mirrors dispatchSaveInstanceState: children get no restore call, matching the fact that
        // none of their state was saved.
        dispatchThawSelfOnly(container);
    }

    /**
     * Enters from the left and exits to the left, the same exit animation that onBackClicked
     * passes to goBack.
     */
    @Override public FlowManager.AnimationType getFlowEnterDirection() {
        return FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override public FlowManager.AnimationType getFlowExitDirection() {
        return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
    }

    @Override public void onFlowShown() {
    }

    @Override public void onFlowHidden() {
    }

    @Override public boolean allowsBackNavigation() {
        return true;
    }

    @OnClick(R.id.backButton) public void onBackClicked() {
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    @OnCheckedChanged(R.id.enableGMSwitch) public void onGuardToggled() {
        // Runs after the switch has already changed, so isChecked gives the state the user just
        // chose.
        boolean enabled = enableGMSwitch.isChecked();

        AppLog.debug("enabled %b", enabled);

        settings = toyController.getProfile();

        // With no profile, or with a toy that is not connected, the switch is put back to its old
        // value without another event. Only a connected toy with a profile gets the new value
        // stored and a command sent.
        if (settings == null) {
            enableGMSwitch.setCheckedNoEvent(!enabled);
        } else {
            if (!toyController.isConnected()) {
                enableGMSwitch.setCheckedNoEvent(!enabled);
                AppUtils.showConfirmDialog("Error", "Cannot connect with the toy at the moment.", null, "OK", null);
            } else {
                // The stored string and the command travel together: "true" goes with "pack.470",
                // and "false" goes with "stop.guard".
                if (enabled) {
                    settings.setValue("guardSet", Boolean.toString(true));
                    toyController.playActivity("pack.470");
                } else {
                    settings.setValue("guardSet", Boolean.toString(false));
                    toyController.playActivity("stop.guard");
                }
                // Saving and posting are handed to Application's executor instead of running
                // inside the change callback. The posted notification comes back to
                // handleNotification, which finds the switch already matching and leaves it
                // unchanged.
                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        CharacterManager.getInstance().save();
                        NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification");
                    }
                });
            }
        }
    }

    /**
     * 处理消息
     * 
     * @param notificationName
     * @param args
     */
    @Override
    public void handleNotification(String notificationName, Object... args) {
        // Only this one notification name is acted on; any other name is ignored.
        if (notificationName.equals("kProfilesDownloadedNotification")) {
            // Any exception while reading the toy's profile is logged, and the switch keeps its
            // current state.
            try {
                settings = toyController.getProfile();
                boolean guard = Boolean.parseBoolean(settings.getString("guardSet"));
                AppLog.error("guard %b", guard);
                // The switch is set only when it differs from the stored value, and without an
                // event, so a notification never loops back into onGuardToggled.
                if (guard != enableGMSwitch.isChecked()) {
                    enableGMSwitch.setCheckedNoEvent(guard);
                }
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }
    }

    /**
     * Builds a black oval of dimen by dimen pixels with a stroke 3 width-scaled units thick.
     * parseColor reads "#80FFFFFF" as ARGB, which gives white at alpha 128 of 255, about half
     * opacity.
     */
    @NonNull private GradientDrawable createThumbDrawable(int dimen) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                Color.BLACK, Color.BLACK
        });
        gd.setShape(GradientDrawable.OVAL);
        gd.setSize(dimen, dimen);
        gd.setStroke(AutoUtils.getPercentWidthSize(3), Color.parseColor("#80FFFFFF"));

        return gd;
    }
}
