/*
 * Drives the toy dashboard screen. On attach it binds its child views, asks BLE to connect to the
 * current toy, subscribes to NotificationCenter messages and starts main-thread timers; on detach
 * it undoes these. Toy state arrives through handleNotification, which refreshes the battery,
 * power, volume and connection widgets or runs the toy update sequence. User actions leave as
 * screen navigation, toy commands or debounced volume writes. One main-looper Handler carries
 * every delayed task, and the updatingToy, reconnectingAfterUpdate, waitingForProfiles and
 * sliderAnimating flags coordinate those tasks with the notifications.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.nineoldandroids.animation.ValueAnimator;
import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ToyMessenger;
import com.draletix.android.Application;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.OrientationLocker;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.audio.SoundManager;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.drawable.GradientShape;
import com.draletix.mobile.ui.drawable.SelectorDrawables;
import com.draletix.mobile.ui.drawable.ShapeStateDrawables;
import com.draletix.mobile.ui.v3.screens.AlarmScreen;
import com.draletix.mobile.ui.v3.screens.SettingsScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.v4.screens.ContentDownloadScreen;
import com.draletix.mobile.ui.v4.screens.FightVillainsScreen;
import com.draletix.mobile.ui.v4.screens.GuardModeScreen;
import com.draletix.mobile.ui.v4.screens.HangoutScreen;
import com.draletix.mobile.ui.v4.screens.HelpScreen;
import com.draletix.mobile.ui.v4.screens.TeamUpScreen;
import com.draletix.mobile.ui.v4.screens.WwmHelpScreen;
import com.draletix.mobile.ui.views.BatteryView;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.mobile.ui.views.slidetounlock.SlideLayout;
import com.draletix.mobile.ui.views.slidetounlock.SlideListener;
import com.draletix.mobile.ui.views.slidetounlock.renderer.DefaultRenderer;
import com.draletix.mobile.ui.views.slidetounlock.slider.Direction;
import com.draletix.mobile.ui.views.slidetounlock.slider.DirectionalSlider;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.codechimp.apprater.AppRater;
import org.json.JSONObject;

/**
 * NewApi is suppressed for calls such as setBackground and isAttachedToWindow. The class registers
 * itself as the observer for its notification names and acts as the BusyListener that sets
 * updatingToy through setBusy.
 */
@SuppressLint("NewApi")
public class DashboardView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, NetworksListView.BusyListener {
    /**
     * Taken from CharacterManager on attach and again on ToyConnectedNotification and in
     * lostConnectionTask. Many paths dereference it without a null check, so they rely on a
     * current toy being set before attach.
     */
    private ToyDevice toy;
    /**
     * Holds the encoded volume from the last seekbar release; volumeApplyTask reads it on the
     * executor, so only the latest release within the 500 ms debounce is sent.
     */
    private float pendingVolume;
    private long lastActionTime;

    @Bind(R.id.settingsButton)
    ImageButton settingsButton;

    @Bind(R.id.superPowerLabel)
    TextView superPowerLabel;

    @Bind(R.id.gmLabel)
    TextView gmLabel;

    @Bind(R.id.alarmLabel)
    TextView alarmLabel;

    @Bind(R.id.slideLabel)
    CustomTextView slideLabel;

    @Bind(R.id.powerLabel)
    CustomTextView powerLabel;

    @Bind(R.id.statusLabel)
    DashboardDotAnimationTextView statusLabel;

    @Bind(R.id.hangoutButton)
    CustomTextView hangoutButton;

    @Bind(R.id.teamupButton)
    CustomTextView teamupButton;

    @Bind(R.id.nameOneLabel)
    CustomTextView nameOneLabel;

    @Bind(R.id.nameTwoLabel)
    CustomTextView nameTwoLabel;

    @Bind(R.id.fightButton)
    CustomTextView fightButton;

    @Bind(R.id.header)
    ImageView header;

    @Bind(R.id.headerBorder)
    ImageView headerBorder;

    @Bind(R.id.alarmStatus)
    ImageView alarmStatus;

    @Bind(R.id.gmStatus)
    ImageView gmStatus;

    @Bind(R.id.volumeSeekbar)
    SeekBar volumeSeekbar;

    @Bind(R.id.batteryIcon)
    BatteryView batteryIcon;

    @Bind(R.id.alertIcon)
    ImageView alertIcon;

    @Bind(R.id.chargingIcon)
    ImageView chargingIcon;

    @Bind(R.id.heroNameIcon)
    ImageView heroNameIcon;

    @Bind(R.id.heroNameOneIcon)
    ImageView heroNameOneIcon;

    /**
     * The slide-to-act control; initViews makes the thumb child its draggable part, and
     * getLastPercentage gives how far it was dragged, where 1.0 means fully across.
     */
    @Bind(R.id.powerSlider)
    SlideLayout powerSlider;

    @Bind(R.id.thumb)
    View thumb;

    /**
     * Its background is the layered drawable from createProgressDrawable, and the clip level set
     * on it (0 to 10000) decides how much of the blue bar shows.
     */
    @Bind(R.id.progressView)
    View progressView;

    @Bind(R.id.slideIcon)
    ImageView slideIcon;

    /**
     * Bound to the main looper, so every posted task touches views on the UI thread, and one
     * removeCallbacksAndMessages(null) on detach cancels them all.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set after the first initViews so a detach/attach cycle on the same instance does not repeat
     * the styling, listener setup and update check; the child views keep the backgrounds already
     * set on them.
     */
    private boolean initialized = false;
    /**
     * Set by onAlarmClick while a profile is fetched, and cleared either by
     * kProfilesDownloadedNotification, which then opens AlarmScreen, or by waitTimeoutTask after
     * 15 s.
     */
    private boolean waitingForProfiles = false;

    /**
     * Last seen value of toy.isActivityAllowInterruption(), compared on each refresh so the power
     * icons are rebuilt only when it changes.
     */
    private boolean toyPowered = true;
    /**
     * True for the 5 s reset animation in animateSliderReset; while set, the slider stays disabled
     * and the slide icon is not reshown.
     */
    private boolean sliderAnimating = false;

    private String[] conversationPrompts = {"How are you?", "How\u2019s school?", "What do you want to do?", "What\u2019s up?",
            "How\u2019s life?", "What\u2019s the crime report?", "Let\u2019s fight some bad guys!",
            "Practice my superpower.", "Do something.", "Guard my room.", "Make me laugh!"};

    /**
     * Reused across saves; onSaveInstanceState puts the superclass state into it under this
     * class's name.
     */
    Bundle savedState = new Bundle();

    /**
     * Enables state saving so onSaveInstanceState and onRestoreInstanceState are called for this
     * view.
     */
    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding comes first because everything after this, including initViews, reads the @Bind
        // fields; in the layout editor the method stops here, before any singleton is touched.
        ButterKnife.bind(this);
        if (isInEditMode())
            return;

        this.toy = CharacterManager.getInstance().getCurrentToy();
        // Needs a non-null current toy; detaching undoes this call with connectDevice(null,
        // false).
        BleCentralProvider.getInstance().connectDevice(toy.getBleDeviceName(), true);

        // Each observer added here is removed in onDetachedFromWindow, so notifications reach only
        // an attached dashboard; "UTN" is registered separately during the update check.
        NotificationCenter.getInstance().addObserver("CAUN", this);
        NotificationCenter.getInstance().addObserver("kBSUN", this);
        NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);
        NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
        NotificationCenter.getInstance().addObserver("TFOBLE", this);
        NotificationCenter.getInstance().addObserver(SettingsView.toyVolumeUpdatedNotification, this);
        NotificationCenter.getInstance().addObserver("NWIN", this);

        // Starts the connection check 1 s after attach, and scheduleIdleTimeout starts the
        // 2-minute battery polling cycle.
        handler.postDelayed(scanTask, 1000);
        scheduleIdleTimeout();

        if (!initialized) {
            initViews();
            initialized = true;
        }

        // The slider stays disabled during the reset animation; otherwise it follows whether the
        // toy allows its activity to be interrupted.
        powerSlider.setEnabled(sliderAnimating ? false : toy.isActivityAllowInterruption());
    }

    /**
     * Builds a new dark filled oval each call, so each status view gets its own instance; it has
     * the same size and stroke as the enabled version, so swapping the two does not change the
     * layout.
     */
    @NonNull
    private GradientDrawable getSwitchDisabledDrawable() {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#420608"), Color.parseColor("#420608")});
        d.setShape(GradientDrawable.OVAL);
        d.setSize(AutoUtils.getPercentWidthSize(70), AutoUtils.getPercentWidthSize(70));
        d.setStroke(AutoUtils.getPercentWidthSize(10), Color.BLACK);
        return d;
    }

    /**
     * Radial gradient from white at the centre to the primary colour, at the same size and black
     * stroke as the disabled oval; it marks the alarm or guard switch as on.
     */
    @NonNull
    private GradientDrawable getSwitchEnabledDrawable() {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xffffffff, ContextCompat.getColor(getContext(), R.color.primary), ContextCompat.getColor(getContext(), R.color.primary)});
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        d.setGradientRadius(AutoUtils.getPercentWidthSize(40));
        d.setGradientCenter(0.5f, 0.5f);
        d.setShape(GradientDrawable.OVAL);
        d.setSize(AutoUtils.getPercentWidthSize(70), AutoUtils.getPercentWidthSize(70));
        d.setStroke(AutoUtils.getPercentWidthSize(10), Color.BLACK);
        return d;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null and false asks BLE to stop connecting to the toy that onAttachedToWindow
        // named.
        BleCentralProvider.getInstance().connectDevice(null, false);
        NotificationCenter.getInstance().removeObserver("CAUN", this);
        NotificationCenter.getInstance().removeObserver("kBSUN", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
        NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
        NotificationCenter.getInstance().removeObserver("TFOBLE", this);
        NotificationCenter.getInstance().removeObserver(SettingsView.toyVolumeUpdatedNotification, this);
        NotificationCenter.getInstance().removeObserver("NWIN", this);

        // Cancels every pending task at once (scan, idle, lost-connection, timeouts, volume apply
        // and sync, power-off), so none runs against the unbound views.
        handler.removeCallbacksAndMessages(null);
        // Unbinding nulls the view fields; tasks still running, such as the slider animator, must
        // check for null from here on.
        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize() {
        AppLog.debug("Dashboard view finalized");
    }

    /**
     * Stores the superclass state in savedState under this class's name, the key
     * onRestoreInstanceState reads back.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        savedState.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    /**
     * One-time setup, guarded by initialized: it starts profile downloads, styles each control,
     * fills the widgets from the toy's current state, wires the volume seekbar and, when online,
     * starts one update check.
     */
    public void initViews() {
        // Called only for its side effect of creating the SoundManager singleton before any sound
        // is needed.
        SoundManager.getInstance();

        // Runs on the executor so the download does not block the UI thread; when the profiles
        // arrive, kProfilesDownloadedNotification triggers refreshAlarmAndGuard.
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                toy.setInstalledCount(0);
                toy.setPendingInstallsCount(0);
                CharacterManager.getInstance().downloadAllProfiles();
            }
        });

        // When the socket is already connected, BLE scanning is paused and the scanTask posted in
        // onAttachedToWindow is cancelled, so no lost-connection timer starts.
        if (SocketConnectionManager.getInstance().isConnected()) {
            BleCentralProvider.getInstance().onPause();
            handler.removeCallbacks(scanTask);
        }

        OrientationLocker.getInstance().applyAutoRotate(true);
        powerSlider.bringToFront();

        progressView.setBackground(createProgressDrawable());
        // Level 10000 is the ClipDrawable's full width, so the progress bar starts completely
        // shown.
        progressView.getBackground().setLevel(10000);

        powerSlider.setRenderer(new DefaultRenderer());
        powerSlider.setSlider(new DirectionalSlider(Direction.FORWARD));
        // Sets the child with id thumb as the part the user drags; sliderListener reacts to the
        // drag progress and to completion.
        powerSlider.setChildId(R.id.thumb);
        powerSlider.addSlideListener(sliderListener);

        Drawable containerDrawable = SelectorDrawables.create(new ShapeStateDrawables.Builder()
                .setNormalFillColor(Color.parseColor("#77000000"))
                .setNormalStrokeColor(Color.WHITE)
                .setSelectedStrokeColor(Color.BLACK)
                .setSelectedFillColor(Color.parseColor("#77ffffff"))
                .setPressedFillColor(Color.parseColor("#77ffffff"))
                .setPressedStrokeColor(Color.BLACK)
                .setShape(new GradientShape.Builder()
                        .setStrokeColor(Color.WHITE)
                        .setStrokeWidth(AutoUtils.getPercentHeightSize(12))
                )
                .build()
        );

        hangoutButton.setBackground(containerDrawable);
        // A Drawable keeps one set of bounds, state and callback, so each button gets its own copy
        // built from the shared constant state; sharing one instance would show a press on one
        // button on all three.
        teamupButton.setBackground(containerDrawable.getConstantState().newDrawable());
        fightButton.setBackground(containerDrawable.getConstantState().newDrawable());

        Drawable yellowDrawable = SelectorDrawables.create(new ShapeStateDrawables.Builder()
                .setNormalFillColor(ContextCompat.getColor(getContext(), R.color.v4_yellow_1))
                .setNormalStrokeColor(Color.BLACK)
                .setSelectedStrokeColor(Color.BLACK)
                .setSelectedFillColor(Color.WHITE)
                .setPressedFillColor(Color.WHITE)
                .setPressedStrokeColor(Color.BLACK)
                .setShape(new GradientShape.Builder()
                        .setStrokeColor(Color.BLACK)
                        .setStrokeWidth(AutoUtils.getPercentHeightSize(10))
                )
                .build()
        );

        superPowerLabel.setBackground(yellowDrawable);
        gmLabel.setBackground(yellowDrawable.getConstantState().newDrawable());
        alarmLabel.setBackground(yellowDrawable.getConstantState().newDrawable());

        // The radius 600 is given in raw pixels, unlike the AutoUtils-scaled sizes used elsewhere
        // here.
        GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#C33036"), Color.parseColor("#B02126"), Color.parseColor("#740308")});
        topGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        topGradient.setGradientRadius(600);
        topGradient.setGradientCenter(0.6f, 0.5f);
        header.setBackground(topGradient);

        GradientDrawable switchDisabledDrawable = getSwitchDisabledDrawable();
        alarmStatus.setBackground(switchDisabledDrawable);
        gmStatus.setBackground(switchDisabledDrawable.getConstantState().newDrawable());

        GradientDrawable headerBorderDrawable = new GradientShape.Builder()
                .setStrokeColor(Color.WHITE)
                .setStrokeWidth(AutoUtils.getPercentHeightSize(12))
                .build()
                .createDrawable(Color.TRANSPARENT, Color.WHITE);

        headerBorder.setBackground(headerBorderDrawable);

        teamupButton.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        hangoutButton.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        fightButton.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        nameOneLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        nameTwoLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        superPowerLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        slideLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        powerLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        statusLabel.setTypeface(Fonts.getTypeface(Fonts.STATUS));
        alarmLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL));
        gmLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL));

        nameOneLabel.setShadowLayer(1, 0, AutoUtils.getPercentWidthSize(18), Color.BLACK);
        nameTwoLabel.setShadowLayer(1, 0, AutoUtils.getPercentWidthSize(18), Color.BLACK);

        // Syncing toyPowered first makes the comparison in refreshToyState match, so the icons are
        // drawn once, by the explicit updatePowerIcons call further down.
        toyPowered = toy.isActivityAllowInterruption();
        updateConnectionStatus();

        updateBattery((float) toy.getChargingPercent(), toy.isCharging());

        volumeSeekbar.setMax(100);

        refreshToyState();

        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only when the finger lifts, not on every progress change; without
                // a toy connection the bar snaps back to the toy's current decoded volume and an
                // error dialog is shown.
                if (!toy.isConnected()) {
                    volumeSeekbar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(toy.getToyVolume())));
                    AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg), null, getResources().getString(R.string.ok), null);
                    return;
                }

                // The raw 0–100 progress is also kept in Preferences under "VOL" before it is
                // encoded for the toy.
                float p = (float) seekBar.getProgress();
                Preferences.putInt("VOL", (int) p);

                pendingVolume = ToyMessageHandler.getInstance().encodeVolume((int) p);
                // Removing the pending task before posting gives a 500 ms debounce; for example,
                // two releases 300 ms apart send only the second value.
                handler.removeCallbacks(volumeApplyTask);
                handler.postDelayed(volumeApplyTask, 500);
            }
        });

        // An exception here, for instance from a missing profile field, is logged and does not
        // stop the seekbar setup or the update check below.
        try {
            refreshAlarmAndGuard();
            updateHeroNames();
            updatePowerIcons(toy.isActivityAllowInterruption());
        } catch (Exception e) {
            AppLog.warn(e);
        }

        try {
            // setDownloadPending(true) is set before the check is queued, so later initViews
            // calls, on this dashboard or a new one, skip the check while the flag is set.
            if (SocketConnectionManager.getInstance().isConnected() && !toy.isDownloadPending()) {
                toy.setDownloadPending(true);
                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info("Checking for updates");
                        // The "UTN" reply is handled in handleNotification, which unregisters and
                        // cancels the 60 s updateTimeoutTask; if no reply comes, that task reports
                        // the failure.
                        NotificationCenter.getInstance().addObserver("UTN", DashboardView.this);
                        handler.postDelayed(updateTimeoutTask, 60000);
                        toy.requestToyUpdateCheck();
                    }
                });
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        // Posting defers the rating prompt until after initViews returns, on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppRater.app_launched(MainActivity.getInstance(), 5, 10, 5, 10);
            }
        });
    }

    /**
     * Unlike the CAUN handler, this only ever shows slideIcon and never hides it. It then loads
     * the toy's decoded volume, rounded, into the seekbar.
     */
    private void refreshToyState() {
        if (toy != null) {
            if (toyPowered != toy.isActivityAllowInterruption()) {
                toyPowered = toy.isActivityAllowInterruption();
                updatePowerIcons(toyPowered);
            }

            if (toyPowered && !sliderAnimating) {
                slideIcon.setVisibility(VISIBLE);
            }

            volumeSeekbar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(toy.getToyVolume())));
        }
    }

    /**
     * Waits 2 s after the last toyVolumeUpdatedNotification before reading the toy's volume, so a
     * burst of updates moves the seekbar once.
     */
    private void scheduleVolumeSync() {
        AppLog.debug("update volume slider");
        handler.removeCallbacks(volumeSyncTask);
        handler.postDelayed(volumeSyncTask, 2000);
    }

    /**
     * Turns 24-hour "HH:mm" text into "h:mm a", for example "19:05" into "7:05 PM" with the
     * default locale's markers; on a parse failure it logs and returns "".
     */
    private String formatAlarmTime(String t0) {
        String in = "";
        try {
            SimpleDateFormat inFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat outFormat = new SimpleDateFormat("h:mm a");
            Date date = inFormat.parse(t0);
            in = outFormat.format(date).toString();
        } catch (Exception e) {
            AppLog.warn(e);
        }
        return in;
    }

    /**
     * Sets the Wi-Fi status text and restarts the BLE scan timing to match the socket state; any
     * exception, such as a null LED state, is logged and leaves the label unchanged.
     */
    private void updateConnectionStatus() {
        try {
            if (toy != null) {
                if (SocketConnectionManager.getInstance().isConnected()) {
                    // When online, lostConnectionTask is cancelled and scanTask is pushed back to
                    // 1 s from now rather than run at once.
                    statusLabel.setTextAndAnimate("WI-FI ONLINE", false);
                    handler.removeCallbacks(lostConnectionTask);
                    handler.removeCallbacks(scanTask);
                    handler.postDelayed(scanTask, 1000);
                } else {
                    handler.removeCallbacks(lostConnectionTask);
                    handler.removeCallbacks(scanTask);
                    // When offline, the scan runs on the next loop pass and any open
                    // lost-connection dialog is closed, since scanTask will arm a fresh 60 s
                    // timer.
                    handler.post(scanTask);

                    if (lostConnectionDialog != null) {
                        lostConnectionDialog.dismiss();
                        lostConnectionDialog = null;
                    }

                    // The animated "CONNECTING" text is shown only when the toy reports a
                    // connection status and its LED state is exactly "ON"; otherwise the label
                    // reads "OFFLINE".
                    if (!TextUtils.isEmpty(toy.getConnectionStatus()) && toy.getLedState().equals("ON") && !SocketConnectionManager.getInstance().isConnected())
                        statusLabel.setTextAndAnimate("WI-FI CONNECTING", true);
                    else
                        statusLabel.setTextAndAnimate("WI-FI OFFLINE", false);

                    if (SocketConnectionManager.getInstance().isConnected())
                        BleCentralProvider.getInstance().onPause();
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Unwraps the state that onSaveInstanceState stored under this class's name before passing it
     * to the superclass; a non-Bundle state is passed on unchanged.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle b = (Bundle) state;
            state = b.getParcelable(this.getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves only this view's own state; the children's states are not frozen, so their content,
     * such as the seekbar progress, is rebuilt from the toy instead.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @OnClick(R.id.settingsButton)
    public void openSettings() {
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new SettingsScreen(this), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.helpButton)
    public void openHelp() {
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new HelpScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    /**
     * Dispatches on the message name; each branch casts params to the types its sender is expected
     * to pass, and any exception, such as a bad cast or missing param, is logged by the outer
     * catch.
     */
    @Override
    public void handleNotification(String message, Object... params) {
        try {
            if (message.equals("CAUN")) {
                ToyDevice instance = (ToyDevice) params[0];
                // Only changes for the dashboard's own toy matter; the slide icon is hidden
                // whenever the toy cannot be interrupted or the reset animation is running.
                if (instance.equals(toy)) {
                    if (toyPowered != instance.isActivityAllowInterruption()) {
                        toyPowered = instance.isActivityAllowInterruption();
                        updatePowerIcons(toyPowered);
                    }

                    if (toyPowered && !sliderAnimating) {
                        slideIcon.setVisibility(VISIBLE);
                    } else {
                        slideIcon.setVisibility(INVISIBLE);
                    }
                }
            } else if (message.equals("kBSUN")) {
                // Battery updates are applied only when a ToyDevice equal to the current toy is
                // passed.
                if (params != null && params.length > 0) {
                    if (toy != null) {
                        ToyDevice t = (ToyDevice) params[0];
                        if (t != null && t.equals(toy)) {
                            updateBattery((float) t.getChargingPercent(), t.isCharging());
                        }
                    }
                }
            } else if (message.equals("TFOBLE")) {
                // During a toy update the observer is kept and the message ignored, so the update
                // flow's own reconnect handling is not cut short.
                if (updatingToy)
                    return;

                // The observer is removed before the name check, so a first report for a different
                // device also ends listening until scanTask registers again.
                NotificationCenter.getInstance().removeObserver("TFOBLE", this);
                String bleName = (String) params[0];
                if (!bleName.equals(toy.getBleDeviceName()))
                    return;

                handler.removeCallbacks(lostConnectionTask);
                // Finding the toy by BLE restarts the 60 s timer instead of cancelling it, so the
                // lost-connection dialog still appears if it does not connect in time.
                handler.postDelayed(lostConnectionTask, 60000);

                AppLog.info("BLE Central: Toy found %s", bleName);
            } else if (message.equals("ToyConnectedNotification")) {
                // Re-reads the current toy because the connected instance can differ from the one
                // held, then refreshes power, slide icon and volume.
                toy = CharacterManager.getInstance().getCurrentToy();
                refreshToyState();

                // Branch order matters. Normal connects go to the setup screen or refresh the
                // status; an update reconnect that is online and in setup mode goes to
                // ContentDownloadScreen; otherwise, while updatingToy is set and the toy is in
                // setup mode, the last branch runs.
                if (!updatingToy && !reconnectingAfterUpdate) {
                    if (toy.isInSetupMode()) {
                        AppLog.info("play setup bg music");
                        toy.playThemeSound();
                        MainActivity.getInstance().navigateToNextScreen(false);
                    } else {
                        updateConnectionStatus();
                    }
                } else if (reconnectingAfterUpdate && SocketConnectionManager.getInstance().isConnected() && toy.isInSetupMode()) {
                    // Cancels the 30 s reconnect timeout, gives control back to the user and
                    // clears both update flags before leaving for content download.
                    handler.removeCallbacks(reconnectTimeoutTask);
                    AppLog.info("Updating toy reconnected %s", toy.getBleDeviceName());

                    MainActivity.setUserInteractionEnabled(true, null);
                    updatingToy = false;
                    reconnectingAfterUpdate = false;

                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new ContentDownloadScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
                } else if (updatingToy && toy.isInSetupMode()) {
                    AppLog.info("play setup bg music");
                    MainActivity.setUserInteractionEnabled(true, null);
                    toy.playThemeSound();
                    MainActivity.getInstance().navigateToNextScreen(false);
                }

            } else if (message.equals("kProfilesDownloadedNotification")) {
                // refreshAlarmAndGuard runs first so the switches reflect the new profile; if
                // onAlarmClick was waiting, its 15 s timeout is cancelled and AlarmScreen opens.
                try {
                    refreshAlarmAndGuard();
                    if (waitingForProfiles) {
                        waitingForProfiles = false;
                        MainActivity.setUserInteractionEnabled(true, "Please wait...");
                        handler.removeCallbacks(waitTimeoutTask);
                        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new AlarmScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                }
            } else if (message.equals("NWIN")) {
                updateConnectionStatus();
            } else if (message.equals(SettingsView.toyVolumeUpdatedNotification)) {
                scheduleVolumeSync();
            } else if (message.equals("UTN")) {
                // Each update check handles one reply: the observer and the 60 s timeout are
                // removed before the payload is parsed.
                NotificationCenter.getInstance().removeObserver("UTN", this);
                handler.removeCallbacks(updateTimeoutTask);

                try {
                    String data = (String) params[0];
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        // The JSON flags are checked in order "TUA", then the Watch With Me
                        // prompt, then "NPL", so one reply shows at most one dialog.
                        if (json.optBoolean("TUA")) {
                            AppUtils.showConfirmDialog("Update available",
                                    "This update could take a few minutes. Install now?",
                                    new AppUtils.ActionCallback() {
                                        @Override
                                        public void onPositive() {
                                            if (!toy.isConnected()) {
                                                AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg), null, getResources().getString(R.string.ok), null);
                                            } else if (!SocketConnectionManager.getInstance().isConnected()) {
                                                AppUtils.showConfirmDialog("Error", getResources().getString(R.string.spidy_internet_not_connected_msg), null, getResources().getString(R.string.ok), null);
                                            } else {
                                                // Blocks input and sets both flags before starting
                                                // the update. The flags send the next
                                                // ToyConnectedNotification down the reconnect path,
                                                // and setIgnoreNextReconnect is set on
                                                // ToyMessageHandler beforehand.
                                                MainActivity.setUserInteractionEnabled(false, "Please wait...");
                                                ToyMessageHandler.getInstance().setIgnoreNextReconnect(true);
                                                reconnectingAfterUpdate = true;
                                                updatingToy = true;
                                                toy.setPendingInstallsCount(0);
                                                toy.setInstalledCount(0);
                                                toy.startSetupPatches();
                                                toy.startToyUpdate();

                                                // Three seconds after the update starts, BLE
                                                // scanning resumes and reconnectTimeoutTask is armed
                                                // for 30 s more, so a toy not reconnected about 33 s
                                                // after start gets an error.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppLog.info("wait for toy reconnected %s", toy.getBleDeviceName());
                                                        handler.postDelayed(reconnectTimeoutTask, 30000);
                                                        BleCentralProvider.getInstance().onResume();
                                                    }
                                                }, 3000);
                                            }
                                        }

                                        @Override
                                        public void onNegative() {

                                        }
                                    },
                                    getResources().getString(R.string.YES),
                                    getResources().getString(R.string.NO)
                            );

                        } else if (shouldShowWatchWithMe()) {
                            // The flag is stored before the dialog shows, so shouldShowWatchWithMe
                            // returns false for every later reply.
                            Preferences.put("wwm", true);

                            // "Not now" is passed in the positive-label slot, so onPositive shows
                            // the later hint, and onNegative, under the "OK" label, opens
                            // WwmHelpScreen.
                            AppUtils.showConfirmDialog("Watch With Me now available!",
                                    "Check it out?",
                                    new AppUtils.ActionCallback() {
                                        @Override
                                        public void onPositive() {

                                            AppUtils.showConfirmDialog("",
                                                    "Busy busting baddies? Okay. When you're ready, tap the [?] on the dashboard to learn how to activate Watch With Me.",
                                                    null,
                                                    "OK",
                                                    null
                                            );
                                        }

                                        @Override
                                        public void onNegative() {
                                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new WwmHelpScreen(), FlowManager.AnimationType.ADD);
                                        }
                                    },
                                    "Not now",
                                    "OK"
                            );

                        } else if (!TextUtils.isEmpty(json.optString("NPL"))) {
                            // The new-packs list is cleared before the dialog, so the same content
                            // is not announced again.
                            toy.clearNewPacksList();

                            String msg = "You have new content to explore!";
                            String hero = "Hey";
                            try {
                                // If the profile or its names cannot be read, the error is logged
                                // and the title stays "Hey".
                                Profile profile = ProfileManager.getSelectedProfile();
                                hero = String.format("Hey %s %s!",
                                        AppUtils.capitalize(profile.getString("heroNameOne")),
                                        AppUtils.capitalize(profile.getString("heroNameTwo"))
                                );
                            } catch (Exception e) {
                                AppLog.error(e);
                            }

                            AppUtils.showConfirmDialog(
                                    hero,
                                    msg,
                                    null,
                                    "OK",
                                    null
                            );
                        } else {
                            AppLog.debug("New packs list is empty");
                        }
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Does nothing until the toy has a profile. It then refreshes the names and power icons and
     * sets each status oval from the profile's alarm and guard fields.
     */
    private void refreshAlarmAndGuard() {
        Profile profile = toy.getProfile();
        if (profile == null)
            return;

        updateHeroNames();
        updatePowerIcons(toy.isActivityAllowInterruption());
        Drawable switchEnabledDrawable = getSwitchEnabledDrawable();
        Drawable switchDisabledDrawable = getSwitchDisabledDrawable();

        String alarmTime = profile.getString("ALARM_TIME_alarm.wake");
        String activeAlarms = profile.getString("SCHEDULED_ALARMS");

        // The alarm shows as on only when a wake time is set and "SCHEDULED_ALARMS" contains
        // "alarm.wake". The formatted time is only logged.
        if (!TextUtils.isEmpty(alarmTime) && !TextUtils.isEmpty(activeAlarms) && activeAlarms.contains("alarm.wake")) {
            AppLog.info("Alarm: %s", formatAlarmTime(alarmTime));
            alarmStatus.setBackground(switchEnabledDrawable);
        } else {
            alarmStatus.setBackground(switchDisabledDrawable);
        }

        // parseBoolean gives true only for "true" in any case, so a null, "1" or "yes" leaves the
        // guard oval disabled.
        boolean guardOn = Boolean.parseBoolean(profile.getString("guardSet"));
        if (guardOn) {
            // Copies from the constant state so gmStatus and alarmStatus never share a drawable
            // instance.
            gmStatus.setBackground(switchEnabledDrawable.getConstantState().newDrawable());
        } else {
            gmStatus.setBackground(switchDisabledDrawable.getConstantState().newDrawable());
        }
    }

    /**
     * Fires 60 s after an update check with no "UTN" reply; it stops listening, re-enables input
     * and reports that the toy was not updated.
     */
    private Runnable updateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            NotificationCenter.getInstance().removeObserver("UTN", DashboardView.this);
            MainActivity.setUserInteractionEnabled(true, null);
            AppUtils.showConfirmDialog("Error", getResources().getString(R.string.spidy_not_updated_msg), null, getResources().getString(R.string.ok), null);
        }
    };

    /**
     * Runs 30 s after scanning resumes during an update; if the toy connected by then it does
     * nothing, otherwise it clears both update flags and shows the not-found error.
     */
    private Runnable reconnectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!toy.isConnected()) {
                MainActivity.setUserInteractionEnabled(true, null);
                updatingToy = false;
                reconnectingAfterUpdate = false;
                AppUtils.showConfirmDialog("Error", getResources().getString(R.string.spidy_not_found_msg), null, getResources().getString(R.string.ok), null);
            }
        }
    };

    /**
     * 120000 ms, a two-minute interval between idleTask runs.
     */
    public static final int idleTimeoutMs = 120000;

    /**
     * Removing before posting keeps one idleTask pending; idleTask calls back here, so the cycle
     * repeats until detach clears the handler.
     */
    public void scheduleIdleTimeout() {
        // Periodically asks a connected toy for its battery status.
        handler.removeCallbacks(idleTask);
        handler.postDelayed(idleTask, idleTimeoutMs);
    }

    /**
     * Sets updatingToy, which makes TFOBLE ignored and changes the ToyConnectedNotification
     * branch; when busy ends on an attached view, the widgets are refreshed from the toy.
     */
    @Override
    public void setBusy(boolean b) {
        updatingToy = b;
        // Detached, the views are unbound: a dashboard leaving with the settings shows nothing.
        if (!b && isAttachedToWindow()) {
            updateConnectionStatus();
            refreshAlarmAndGuard();
            updateHeroNames();
            updatePowerIcons(toy.isActivityAllowInterruption());
            volumeSeekbar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(toy.getToyVolume())));
        }
    }

    private int retryDelayMs = 7000;
    private boolean updatingToy;

    /**
     * Runs 2 s after the last scheduleVolumeSync; the seekbar null check covers a run after
     * unbinding, and errors are logged.
     */
    private Runnable volumeSyncTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (toy == null)
                    return;

                if (volumeSeekbar != null) {
                    AppLog.debug("updating volume slider");
                    float p = ToyMessageHandler.getInstance().decodeVolume(toy.getToyVolume());
                    volumeSeekbar.setProgress(Math.round(p));
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    };

    /**
     * Polls battery only for a connected toy but always reschedules itself, so polling resumes as
     * soon as the toy reconnects.
     */
    private Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            if (toy != null)
                if (toy.isConnected())
                    toy.requestBatteryStatus();

            scheduleIdleTimeout();
        }
    };

    /**
     * For a disconnected toy, resumes BLE scanning, listens for "TFOBLE" and arms the 60 s
     * lost-connection check; a connected toy needs nothing.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            if (!toy.isConnected()) {
                BleCentralProvider.getInstance().onResume();
                handler.removeCallbacks(lostConnectionTask);
                NotificationCenter.getInstance().addObserver("TFOBLE", DashboardView.this);
                handler.postDelayed(lostConnectionTask, 60000);
            }
        }
    };

    /**
     * Held so at most one lost-connection dialog is open; it is nulled when dismissed here, when
     * the user confirms, or when updateConnectionStatus goes offline.
     */
    private ConfirmDialog lostConnectionDialog;

    /**
     * Runs 60 s after a scan or a BLE find. It re-reads the current toy, closes the dialog if the
     * toy connected, or opens the dialog once if not.
     */
    private Runnable lostConnectionTask = new Runnable() {
        @Override
        public void run() {
            toy = CharacterManager.getInstance().getCurrentToy();
            if (toy.isConnected()) {
                if (lostConnectionDialog != null) {
                    lostConnectionDialog.dismiss();
                    lostConnectionDialog = null;
                }
            } else {
                if (lostConnectionDialog == null) {
                    // Only a positive button is given; the false argument is passed through to
                    // ConfirmDialog as shown.
                    lostConnectionDialog = new ConfirmDialog(getResources().getString(R.string.lost_toy_connection_msg), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            // Confirming resumes scanning and leaves for TurnOnToyScreen; the
                            // dialog field is cleared so a later check can show a new dialog.
                            BleCentralProvider.getInstance().onResume();
                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
                            lostConnectionDialog = null;
                        }

                        @Override
                        public void onNegativeClick() {

                        }

                        @Override
                        public void onDismissed() {

                        }
                    }, getResources().getString(R.string.ok), false);
                    lostConnectionDialog.show();
                }
            }
        }
    };

    private boolean reconnectingAfterUpdate = false;

    private Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            onSpiderLongPress(null);
        }
    };

    private Runnable waitTimeoutTask = new Runnable() {
        @Override
        public void run() {
            waitingForProfiles = false;
            MainActivity.setUserInteractionEnabled(true, "Please wait...");
        }
    };

    private Runnable volumeApplyTask = new Runnable() {
        @Override
        public void run() {
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    if (toy != null) {
                        toy.setUpdateInProgress(true);
                        toy.setToyVolume(pendingVolume);
                        ToyMessageHandler.getInstance().sendVolume(toy);
                    }
                }
            });
        }
    };

    /**
     * Runs 100 ms after a completed slide. It disables the slider and drops its listener so no
     * second completion is posted, rechecks that the slide is still at 100 %, then sends attack or
     * shows the not-connected error and starts the reset animation.
     */
    private Runnable powerOffTask = new Runnable() {
        @Override
        public void run() {
            powerSlider.setEnabled(false);
            powerSlider.removeSlideListener(sliderListener);

            // The percentage is rechecked because 100 ms have passed since onSlideCompleted.
            boolean shouldPowerOff = powerSlider.getLastPercentage() >= 1.0f;
            if (shouldPowerOff) {
                if (!toy.isConnected()) {
                    AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg), null, getResources().getString(R.string.ok), null);
                    animateSliderReset();

                    return;
                }

                toy.attack();
                animateSliderReset();
            }

            handler.removeCallbacks(powerOffTask);
        }
    };

    /**
     * Hides the slide hint once the drag passes 5 % and shows it again on reset, so a small touch
     * does not hide it.
     */
    private SlideListener sliderListener = new SlideListener() {
        @Override
        public void onSlideStarted(SlideLayout view) {

        }

        @Override
        public void onSlideReset(SlideLayout view) {
            slideIcon.setVisibility(VISIBLE);
        }

        @Override
        public void onSlideChanged(SlideLayout view, float percentage) {
            if (percentage > 0.05f) {
                slideIcon.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onSlideCompleted(SlideLayout view, boolean entireViewIsVisible) {
            // Only a slide that reached 100 % counts; the power-off task is reposted rather than
            // stacked, so repeated completions in 100 ms act once.
            if (view.getLastPercentage() >= 1.0f) {
                handler.removeCallbacks(powerOffTask);
                handler.postDelayed(powerOffTask, 100);
                AppLog.info("slider done %f %b", view.getLastPercentage(), entireViewIsVisible);
            }
        }
    };

    /**
     * True until the "wwm" preference is set, which the Watch With Me prompt does.
     */
    public boolean shouldShowWatchWithMe() {
        return !Preferences.getBoolean("wwm");
    }

    public void onNotConnectedTap(View v) {
        if (!toy.isConnected()) {
            AppUtils.showConfirmDialog("Error", "Toy is not connected at the moment, please try again later.", null, "OK", null);
        }
    }

    public void onSpiderShortPress(View v) {
        if (toy != null) {
            AppLog.debug("Spider button short press");

            if (toy.isConnected()) {
                SocketConnectionManager.getInstance().send(toy, "", ToyMessenger.MessageType.SPIDER_BUTTON_SHORT_PRESS, null);
            } else {
                AppUtils.showConfirmDialog("Error", "Toy is not connected at the moment, please try again later.", null, "OK", null);
            }
        }
    }

    /**
     * Returns true whenever a toy exists, connected or not, so a long press is always reported as
     * handled; it is false only with no toy.
     */
    public boolean onSpiderLongPress(View v) {
        boolean handled = false;
        if (toy != null) {
            AppLog.debug("Spider button long press");

            if (toy.isConnected())
                SocketConnectionManager.getInstance().send(toy, "", ToyMessenger.MessageType.SHUTDOWN_TOY, null);
            else
                AppUtils.showConfirmDialog("Error", "Toy is not connected at the moment, please try again later.", null, "OK", null);

            handled = true;
        }

        return handled;
    }

    /**
     * Returning false leaves the long click unconsumed, so the icon's normal touch handling
     * continues.
     */
    @OnLongClick(R.id.fullVolumeIcon)
    public boolean onVolumeLongPress() {
        return false;
    }

    /**
     * Does nothing without a toy and shows the not-connected dialog instead of sending when the
     * toy is offline.
     */
    private void sendToyCommand(String name) {
        if (toy != null) {
            if (toy.isConnected()) {
                toy.playActivity(name);
            } else {
                AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg), null, getResources().getString(R.string.ok), null);
            }
        }
    }

    @OnClick(R.id.teamupButton)
    public void onTeamUpClick(View v) {
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new TeamUpScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.hangoutButton)
    public void onHangoutClick(View v) {
        AppLog.debug("hangoutButton button");
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new HangoutScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.fightButton)
    public void onFightClick(View v) {
        AppLog.debug("fight button");
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new FightVillainsScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.gmLabel)
    public void onGuardClick(View v) {
        AppLog.debug("gmLabel button");
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new GuardModeScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    /**
     * With no profile loaded, it requests an API token if none is stored, or else downloads the
     * profile. It then blocks input for up to 15 s until kProfilesDownloadedNotification or
     * waitTimeoutTask ends the wait.
     */
    @OnClick(R.id.alarmLabel)
    public void onAlarmClick(View v) {
        Profile profile = toy.getProfile();
        if (profile == null) {
            if (TextUtils.isEmpty(toy.getApiToken())) {
                toy.requestApiToken();
            } else {
                CharacterManager.getInstance().downloadProfile(toy);
            }

            waitingForProfiles = true;
            MainActivity.setUserInteractionEnabled(false, "Please wait...");
            handler.postDelayed(waitTimeoutTask, 15000);
        } else {
            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new AlarmScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
        }
    }

    /**
     * Builds the progress bar drawn behind the slider: a white pill with a blue gradient pill on
     * top, both of scaled height size with corner radius size / 2.
     */
    protected Drawable createProgressDrawable() {
        final int size = AutoUtils.getPercentWidthSize(140);
        final int strokeWidth = AutoUtils.getPercentWidthSize(10);
        final GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(Color.WHITE);
        bgShape.setShape(GradientDrawable.RECTANGLE);
        bgShape.setSize(1000, size);
        bgShape.setCornerRadius(size / 2f);

        final GradientDrawable progressShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#2464AF"), Color.parseColor("#1E5595"), Color.parseColor("#19477C")});
        progressShape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        progressShape.setGradientCenter(0.5f, 0.5f);
        progressShape.setShape(GradientDrawable.RECTANGLE);
        progressShape.setSize(1000, size);
        progressShape.setStroke(strokeWidth, Color.WHITE);
        progressShape.setCornerRadius(size / 2f);
        // Clipped from the left, so level 0 shows none of the blue bar, 5000 the left half and
        // 10000 all of it.
        final ClipDrawable clipDrawable = new ClipDrawable(
                progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL
        );

        // The standard background and progress ids let code find each layer by role.
        final LayerDrawable result = new LayerDrawable(new Drawable[]{bgShape, clipDrawable});
        result.setId(0, android.R.id.background);
        result.setId(1, android.R.id.progress);
        return result;
    }

    /**
     * value is a 0–1 fraction scaled to percent for the icon. For example, 0.2 while not charging
     * shows power 20 with a red fill and the alert; 0.5 shows green with no alert; charging always
     * hides the alert.
     */
    private void updateBattery(float value, boolean isCharging) {
        batteryIcon.setPower(value * 100);
        batteryIcon.setFillColor(ContextCompat.getColor(getContext(), R.color.v4_green_1));
        if (isCharging) {
            chargingIcon.setVisibility(VISIBLE);
            alertIcon.setVisibility(INVISIBLE);
        } else {
            chargingIcon.setVisibility(INVISIBLE);
            if (value < 0.25f) {
                alertIcon.setVisibility(VISIBLE);
                batteryIcon.setFillColor(ContextCompat.getColor(getContext(), R.color.v4_red_1));
            } else {
                alertIcon.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Blocks the slider and hides its hint while the progress background refills to level 10000
     * over 5 s; sliderAnimating stays true until the last frame.
     */
    public void animateSliderReset() {
        slideIcon.setVisibility(INVISIBLE);
        powerSlider.setEnabled(false);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(10000);
        valueAnimator.setDuration(5000);
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stops on any frame that arrives after detach has nulled the views.
                if (progressView == null || powerSlider == null || slideIcon == null)
                    return;

                progressView.getBackground().setLevel((int) animation.getAnimatedValue());
                // The last frame lands exactly on 10000. Removing the listener before re-adding it
                // avoids a double registration; the slider is then re-enabled from the toy state
                // and the hint shown if powered.
                if ((int) animation.getAnimatedValue() == 10000) {
                    powerSlider.removeSlideListener(sliderListener);
                    powerSlider.addSlideListener(sliderListener);

                    powerSlider.setEnabled(toy.isActivityAllowInterruption());

                    if (toyPowered) {
                        slideIcon.setVisibility(VISIBLE);
                    }

                    sliderAnimating = false;
                }
            }
        });
        sliderAnimating = true;
        valueAnimator.start();
    }

    /**
     * Reads both names from the selected profile. An icon is replaced only when the lookup returns
     * something other than -1, so an unknown name keeps the previous icon; a missing name is
     * logged.
     */
    public void updateHeroNames() {
        try {
            if (toy != null) {
                Profile profile = ProfileManager.getSelectedProfile();
                String heroOne = profile.getString("heroNameOne");
                String heroTwo = profile.getString("heroNameTwo");

                nameOneLabel.setText(heroOne.toUpperCase());
                nameTwoLabel.setText(heroTwo.toUpperCase());

                // The second name picks heroNameIcon and the first picks heroNameOneIcon.
                int id = AppUtils.getHeroIcon(heroTwo.toLowerCase());
                if (id != -1)
                    heroNameIcon.setImageResource(id);

                id = AppUtils.getHeroTypeIcon(heroOne.toLowerCase());
                if (id != -1)
                    heroNameOneIcon.setImageResource(id);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Writes both power names into powerLabel, then builds the slider thumb from the two icons,
     * drawn grayscale when the toy cannot be interrupted.
     */
    public void updatePowerIcons(boolean powered) {
        if (toy == null)
            return;

        Profile profile = ProfileManager.getSelectedProfile();
        String powerOne = profile.getString("powerOne");
        String powerTwo = profile.getString("powerTwo");

        powerLabel.setText(String.format("%s %s", powerOne.toUpperCase(), powerTwo.toUpperCase()));

        int pwr1 = AppUtils.getPowerIcon(powerOne.toLowerCase());
        int pwr2 = AppUtils.getAttackIcon(powerTwo.toLowerCase());

        // If either name has no icon, the thumb and the slider's enabled state are both left
        // unchanged.
        if (pwr1 != -1 && pwr2 != -1) {
            BitmapDrawable d1 = (BitmapDrawable) ContextCompat.getDrawable(getContext(), pwr1);
            BitmapDrawable d2 = (BitmapDrawable) ContextCompat.getDrawable(getContext(), pwr2);

            int size = AutoUtils.getPercentWidthSize(195);
            AppLog.info("image: %d, %d, %d", d1.getIntrinsicWidth(), d1.getIntrinsicHeight(), size);
            d1 = AppUtils.scaleDrawable(d1, size, size);
            d2 = AppUtils.scaleDrawable(d2, size, size);

            // The slider is usable only when powered and not in the reset animation.
            powerSlider.setEnabled(powered && !sliderAnimating);

            if (!powered) {
                d1.setColorFilter(AppUtils.getGrayscaleFilter());
                d2.setColorFilter(AppUtils.getGrayscaleFilter());
            }

            AppLog.info("image: %d, %d", d1.getIntrinsicWidth(), d1.getIntrinsicHeight());

            // The attack icon (d2) is drawn on top of the power icon (d1) as the thumb background.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{d1, d2});
            layerDrawable.setId(0, R.id.bg);
            layerDrawable.setId(1, R.id.fg);

            thumb.setBackground(layerDrawable);
        }
    }
}
