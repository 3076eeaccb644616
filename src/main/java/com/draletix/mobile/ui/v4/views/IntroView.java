/*
 * Shows a four-page intro pager for the current toy, moves it forward as intro progress and
 * notifications arrive, and sets the toy's volume from a seek bar. onAttachedToWindow binds the
 * views, registers four notification names and, on the first attach only, runs setupIntro, which
 * starts the BLE connection, builds the pager and schedules a delayed refresh. handleNotification
 * and the delayed Runnables all run through one main-looper Handler. They share the toy,
 * currentScreen and lostConnectionDialog fields. onDetachedFromWindow cancels every pending
 * callback before unbinding. currentScreen never moves back to an earlier IntroStep, so requests
 * for an earlier page are logged and ignored.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.android.Application;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.OrientationLocker;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.audio.SoundManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.v3.views.CustomViewPager;
import com.draletix.mobile.ui.v3.views.SettingsView;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class IntroView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver {
    /**
     * One Bundle is reused for every save; it holds only the superclass state, under this class's
     * name.
     */
    Bundle savedState = new Bundle();
    @Bind(R.id.volumeSeekbar)
    SeekBar volumeSeekBar;
    @Bind(R.id.tipsPager)
    CustomViewPager tipsPager;
    private IntroPagerAdapter pagerAdapter;
    /**
     * Must match the four positions that IntroPagerAdapter.instantiateItem builds (0 to 3).
     */
    private int pageCount = 4;
    /**
     * Read once at construction and replaced only when ToyConnectedNotification reports a
     * connected toy; the Runnables, showScreen and showCurrentScreen all read this field.
     */
    private ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
    /**
     * Written on the main thread by the slider listener and read later by saveVolumeTask on the
     * executor.
     */
    private float volumeLevel;
    private ConfirmDialog lostConnectionDialog;
    /**
     * Every Runnable is posted here, so they run on the UI thread, and one
     * removeCallbacksAndMessages(null) cancels them all.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Furthest intro step shown so far; IntroStep ordinals are compared to refuse going back.
     */
    private IntroStep currentScreen = IntroStep.ONE;
    /**
     * Keeps setupIntro to the first attach; a later re-attach re-registers observers but does not
     * rebuild the pager or repost the 30 s task.
     */
    private boolean introStarted = false;

    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Puts this view into the framework's save and restore pass, which calls the overrides
        // below.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding must come before setupIntro, which dereferences tipsPager and volumeSeekBar.
        ButterKnife.bind(this);

        // In a layout editor, notification registration and intro setup are skipped.
        if (!isInEditMode()) {
            NotificationCenter.getInstance().addObserver(SettingsView.toyVolumeUpdatedNotification, this);
            NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
            NotificationCenter.getInstance().addObserver("CAUN", this);
            NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);

            if (!introStarted) {
                setupIntro();
                introStarted = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the same four names registered on attach, so notifications stop reaching a
        // detached view.
        NotificationCenter.getInstance().removeObserver(SettingsView.toyVolumeUpdatedNotification, this);
        NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
        NotificationCenter.getInstance().removeObserver("CAUN", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);

        // A null token removes every pending Runnable. A volume change still inside its 500 ms
        // delay is therefore never sent.
        handler.removeCallbacksAndMessages(null);

        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize() {
        AppLog.debug("Splash view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();

        // The key is the class name; onRestoreInstanceState reads the superclass state back with
        // the same key.
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());

        return savedState;
    }

    /**
     * Requires the views to be bound already. It is called from onAttachedToWindow right after
     * ButterKnife.bind.
     */
    public void setupIntro() {

        OrientationLocker.getInstance().applyAutoRotate(true);

        ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
        if (currentToy != null) {
            // Once the socket connection is up, the BLE central is paused right after the connect
            // request.
            BleCentralProvider.getInstance().connectDevice(currentToy.getBleDeviceName(), true);

            if (SocketConnectionManager.getInstance().isConnected()) {
                BleCentralProvider.getInstance().onPause();
            }
        }

        // Stopping sound is handed to the application executor instead of running on the calling
        // thread.
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                SoundManager.getInstance().stop(MainActivity.getInstance());
            }
        });

        pagerAdapter = new IntroPagerAdapter();


        // setup viewpager
        tipsPager.setAdapter(pagerAdapter);
        // Starts on page 0 with swiping disabled, so pages change only through setCurrentItem
        // calls.
        tipsPager.setCurrentItem(0);
        tipsPager.setPagingEnabled(false);

        // May move straight to a later page, based on the toy's run history and stored intro
        // progress.
        showCurrentScreen();

        // After 30 s, showIntroTask re-checks the intro state, but only for a toy that has run
        // before.
        handler.postDelayed(showIntroTask, 30000); // 30 seconds to show intro

        // Slider units are 0–100; on release the progress is stored under "VOL" and converted with
        // encodeVolume.
        volumeSeekBar.setMax(100);
        updateVolumeSlider();

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is applied only when the finger lifts. With no toy or a disconnected toy,
                // the slider snaps back to the toy's decoded volume and an error dialog appears.
                if (currentToy == null || !currentToy.isConnected()) {
                    if (currentToy != null) {
                        volumeSeekBar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(currentToy.getToyVolume())));
                    }
                    AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg), null, getResources().getString(R.string.ok), null);
                } else {
                    int progress = seekBar.getProgress();
                    Preferences.putInt("VOL", progress);
                    volumeLevel = ToyMessageHandler.getInstance().encodeVolume(progress);

                    // Removing and re-posting coalesces releases. Example: releases at 0 ms and
                    // 300 ms lead to a single send at 800 ms, carrying the second value.
                    handler.removeCallbacks(saveVolumeTask);
                    handler.postDelayed(saveVolumeTask, 500);
                }
            }
        });
    }

    /**
     * Runs on the main thread after the delay and hands the send to the executor. It sends to the
     * toy field, which a connected notification may have replaced since the listener checked
     * currentToy.
     */
    private Runnable saveVolumeTask = new Runnable() {
        @Override
        public void run() {
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    if (toy != null) {
                        toy.setUpdateInProgress(true);
                        toy.setToyVolume(volumeLevel);

                        ToyMessageHandler.getInstance().sendVolume(toy);
                    }
                }
            });
        }
    };

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Unwraps the Bundle written by onSaveInstanceState; any other Parcelable goes to the
        // superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this view's own state, so the pager and the slider keep no state of their own
        // across a save.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void handleNotification(String eventName, Object... eventParams) {
        // Any exception is logged and swallowed, so it never propagates back into
        // NotificationCenter.
        try {
            if (eventName.equals("kProfilesDownloadedNotification")) {
                // Closes the lost-connection dialog, cancels all pending tasks and recomputes the
                // page from the stored intro progress.
                if (CharacterManager.getInstance().getCurrentToy() != null) {
                    dismissDialog(lostConnectionDialog);
                    handler.removeCallbacksAndMessages(null);
                    showCurrentScreen();
                }
            } else if (eventName.equals("CAUN")) {
                // Jumps to the page named by the toy's active profile id, such as
                // "intro.screen.2".
                ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
                if (currentToy != null) {
                    dismissDialog(lostConnectionDialog);
                    handler.removeCallbacksAndMessages(null);
                    showScreen(currentToy.getActiveProfileId());
                }
            } else if (eventName.equals("ToyConnectedNotification")) {

                ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
                AppLog.error("Toy disconnected %b %b", SocketConnectionManager.getInstance().isConnected(), currentToy.isBleConnected());
                // Not connected: cancels all pending tasks and resumes the BLE central. The
                // lost-connection dialog appears after 30 s unless a later connected notification
                // removes the task first.
                if (!currentToy.isConnected()) {
                    handler.removeCallbacksAndMessages(null);
                    BleCentralProvider.getInstance().onResume();

                    // show reconnect screen
                    handler.removeCallbacks(lostConnectionTask);
                    handler.postDelayed(lostConnectionTask, 30000); // 30 sec to try ble connection

                } else {
                    // The connected toy becomes the one used by the tasks, showScreen and the
                    // volume slider.
                    toy = currentToy;

                    handler.removeCallbacks(lostConnectionTask);

                    // A toy in setup mode plays its theme and moves the app to its next screen
                    // instead of updating the intro.
                    if (currentToy.isInSetupMode()) {
                        // play bg in setup mode
                        AppLog.error("play setup bg music");
                        currentToy.playThemeSound();

                        MainActivity.getInstance().navigateToNextScreen(false);
                    } else {
                        showScreen(currentToy.getActiveProfileId());
                        updateVolumeSlider();

                        dismissDialog(lostConnectionDialog);
                        // Matches setupIntro: once the socket connection is up, the BLE central is
                        // paused again.
                        if (SocketConnectionManager.getInstance().isConnected()) {
                            BleCentralProvider.getInstance().onPause();
                        }

                        // show intro screens after delay
                        handler.postDelayed(showIntroTask, 1000);

                    }

                }
            } else if (eventName.equals(SettingsView.toyVolumeUpdatedNotification)) {
                AppLog.debug("update volume slider");


                // Bursts of volume updates coalesce; the slider refreshes once, 2 s after the last
                // one.
                handler.removeCallbacks(updateVolumeTask);
                handler.postDelayed(updateVolumeTask, 2000);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    private Runnable updateVolumeTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The slider null check covers the case where ButterKnife.unbind has already
                // cleared it.
                if (toy != null && volumeSeekBar != null) {
                    AppLog.debug("updating volume slider");
                    volumeSeekBar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(toy.getToyVolume())));
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    };

    private Runnable showIntroTask = new Runnable() {
        @Override
        public void run() {
            // only show intro if toy has played before
            if (toy != null && toy.hasTimesRan()) {
                // hasTimesRan makes showCurrentScreen jump to the completed page, index 3.
                showCurrentScreen();
            }
        }
    };

    /**
     * Maps the toy's stored progress string to a page. Example: the toy has not run, progress is
     * "screenThree" and the step is TWO, so page 2 and step THREE are chosen. With step THREE and
     * "screenTwo", only a log line results.
     */
    public void showCurrentScreen() {
        try {
            if (toy != null && tipsPager != null) {
                if (toy.hasTimesRan() || currentScreen == IntroStep.COMPLETED) {
                    tipsPager.setCurrentItem(3);
                    currentScreen = IntroStep.COMPLETED;
                } else {
                    String progress = toy.getIntroProgress();
                    // Empty progress or "screenOne" while still at step ONE falls to the else
                    // branch, which keeps page 0.
                    if (!TextUtils.isEmpty(progress) && !progress.equals("screenOne") || currentScreen.ordinal() > IntroStep.ONE.ordinal()) {
                        if (progress.equals("screenTwo") && currentScreen.ordinal() <= IntroStep.TWO.ordinal()) {
                            tipsPager.setCurrentItem(1);
                            currentScreen = IntroStep.TWO;
                        } else if (progress.equals("screenThree") && currentScreen.ordinal() <= IntroStep.THREE.ordinal()) {
                            tipsPager.setCurrentItem(2);
                            currentScreen = IntroStep.THREE;
                        } else {
                            AppLog.error("no intro screen to show");
                        }
                    } else {
                        tipsPager.setCurrentItem(0);
                        currentScreen = IntroStep.ONE;
                    }
                }
            } else {
                AppLog.error("no intro status, character is null");
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Tags "intro.screen.1" to "intro.screen.3" map to pages 0–2. Nothing happens when there is no
     * toy, the tag is empty, the toy has run or the intro is completed. Example: at step TWO,
     * "intro.screen.1" is only logged.
     */
    public void showScreen(String screenTag) {
        if (toy == null || (TextUtils.isEmpty(screenTag) || toy.hasTimesRan()) || currentScreen == IntroStep.COMPLETED) {
            AppLog.error("no intro status");
            return;
        }

        if (screenTag.equals("intro.screen.1") && currentScreen.ordinal() <= IntroStep.ONE.ordinal()) {
            tipsPager.setCurrentItem(0);
            currentScreen = IntroStep.ONE;
        } else if (screenTag.equals("intro.screen.2") && currentScreen.ordinal() <= IntroStep.TWO.ordinal()) {
            tipsPager.setCurrentItem(1);
            currentScreen = IntroStep.TWO;
        } else if (screenTag.equals("intro.screen.3") && currentScreen.ordinal() <= IntroStep.THREE.ordinal()) {
            tipsPager.setCurrentItem(2);
            currentScreen = IntroStep.THREE;
        } else {
            AppLog.error("no intro screen to show");
        }
    }


    /**
     * A failure while showing the dialog is logged instead of escaping the Handler.
     */
    Runnable lostConnectionTask = new Runnable() {
        @Override
        public void run() {
            try {
                showLostConnectionDialog();
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    };


    public void showLostConnectionDialog() {
        // Dismisses any earlier dialog first, so only one lost-connection dialog is open at a
        // time.
        dismissDialog(lostConnectionDialog);

        lostConnectionDialog = new ConfirmDialog("Oops! Lost connection with the toy.", new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick() {
                // OK resumes the BLE central and moves forward to TurnOnToyScreen.
                BleCentralProvider.getInstance().onResume();

                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onDismissed() {

            }
        }, "OK", false);

        lostConnectionDialog.show();
    }

    private void dismissDialog(ConfirmDialog dialog) {
        // The dialog field stays null until the first lost-connection dialog is created.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Converts the toy's stored volume back to slider units with decodeVolume and rounds it;
     * volumeSeekBar must be bound.
     */
    private void updateVolumeSlider() {
        if (toy != null) {
            volumeSeekBar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(toy.getToyVolume())));
        }
    }


    // --------------------------------------------------------
    //     Pager adapter
    // --------------------------------------------------------
    class IntroPagerAdapter extends PagerAdapter {

        /**
         * Builds a new view for each page, with MainActivity as its context, and adds it to the
         * container; its position picks the view class.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AutoRelativeLayout layout = null;
            switch (position) {
                case 0:
                    layout = new IntroOneView(MainActivity.getInstance());
                    break;
                case 1:
                    layout = new IntroTwoView(MainActivity.getInstance());
                    break;
                case 2:
                    layout = new IntroThreeView(MainActivity.getInstance());
                    break;
                case 3:
                    AppLog.error("intro complete");
                    layout = new IntroCompleteView(MainActivity.getInstance());
                    break;
                default:
                    break;
            }
            container.addView(layout);

            return layout;
        }


        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        /**
         * Assumes the container is the ViewPager that hosts this adapter.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Declaration order matters because ordinals are compared. ONE to THREE map to pages 0–2, and
     * COMPLETED maps to page 3.
     */
    public enum IntroStep {
        ONE,
        TWO,
        THREE,
        COMPLETED
    }
}
