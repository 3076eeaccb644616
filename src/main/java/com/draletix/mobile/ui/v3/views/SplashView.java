/*
 * Shows the splash layout and then routes to the next screen once two conditions both hold:
 * AsyncTaskHandler reports active and the minimum wait has passed. Attaching binds the views and
 * starts the sequence, which registers for "ICSN" and "ToyConnectedNotification" and posts a 3000
 * ms timer. The timer and both notifications all funnel into navigateWhenReady and share the
 * delayElapsed flag. Detaching unbinds the views, cancels pending timer callbacks and removes both
 * observers. Saved state is wrapped in a Bundle keyed by the class name, and child views are left
 * out of saving and restoring.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.AsyncTaskHandler;
import com.draletix.NotificationCenter;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.v3.screens.ConnectingScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class SplashView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver {

    @Bind(R.id.superHeroLabel)
    TextView superHeroLabel;
    @Bind(R.id.versionLabel)
    TextView versionLabel;
    @Bind(R.id.spiderManLogo)
    ImageView spiderManLogo;
    @Bind(R.id.marvelLabel)
    CustomTextView marvelLabel;
    /**
     * The same Bundle is reused and returned on every save; the layout's own state is stored in it
     * under the class name.
     */
    Bundle savedState;
    private Handler handler;
    ToyDevice toySession;
    /**
     * Set by the timer or by a connected-toy notification; navigateWhenReady does nothing until it
     * is true.
     */
    private boolean delayElapsed;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.savedState = new Bundle();
        this.handler = new Handler(Looper.getMainLooper());
        this.toySession = null;
        this.delayElapsed = false;
        setSaveEnabled(true);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ButterKnife.bind(this);
        // In edit mode the sequence is not started, so no observers are registered and no timer is
        // posted.
        if (!isInEditMode()) {
            startSplashSequence();
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
        // Cancelling here keeps the 3000 ms runnable from navigating after the view has left its
        // window.
        this.handler.removeCallbacksAndMessages(null);
        NotificationCenter.getInstance().removeObserver("ICSN", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
    }

    protected void finalize() {
        AppLog.debug("Splash view finalized");
    }

    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        Bundle state = this.savedState;
        String name = getClass().getName();
        state.putParcelable(name, super.onSaveInstanceState());
        return this.savedState;
    }

    public void startSplashSequence() {
        NotificationCenter.getInstance().addObserver("ICSN", this);
        NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);

        this.superHeroLabel.setTypeface(Fonts.getTypeface(Fonts.HEADLINE_FONT));
        // For version name 2.1.0 and version code 42, the label reads "v2.1.0 (42)".
        this.versionLabel.setText(String.format("v%s (%d)", new Object[]{AppUtils.getCurrentVersionName(), Integer.valueOf(AppUtils.getAppVersionCode())}));
        // After the minimum splash time, move on if ready or tell the user we are still checking
        this.handler.postDelayed(new Runnable() {
            public void run() {
                SplashView.this.delayElapsed = true;
                // If AsyncTaskHandler is not yet active, delayElapsed stays true, so a later
                // "ICSN" notification navigates without waiting again.
                if (AsyncTaskHandler.getInstance().isActive()) {
                    SplashView.this.navigateWhenReady();
                } else if (!MainActivity.getInstance().isShowingNoInternetDialogue()) {
                    AppLog.debug("Splash: May be internet ping taking longer.");
                    // Interaction stays disabled until navigateWhenReady turns it back on.
                    MainActivity.setUserInteractionEnabled(false, "Checking internet connection");
                }
            }
        }, 3000);
        this.versionLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        this.marvelLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
    }

    private void navigateWhenReady() {
        // Both conditions are required. An "ICSN" notification that arrives before the timer fires
        // returns with no effect, unless a connected-toy notification has already set
        // delayElapsed.
        if (AsyncTaskHandler.getInstance().isActive() && delayElapsed) {
            // Removing the pending timer stops it from calling navigateWhenReady a second time.
            this.handler.removeCallbacksAndMessages(null);
            ToyDevice toyDevice = CharacterManager.getInstance().getCurrentToy();
            MainActivity.setUserInteractionEnabled(true, null);
            // A connected toy in setup mode plays its theme sound and moves to the next screen.
            // Any other connected toy goes to the dashboard. A disconnected toy opens
            // ConnectingScreen. With no toy at all, the BLE central is resumed and TurnOnToyScreen
            // is opened.
            if (toyDevice != null) {
                if(toyDevice.isConnected()) {
                    if (toyDevice.isInSetupMode()) {
                        AppLog.error("play setup bg music");
                        toyDevice.playThemeSound();
                        MainActivity.getInstance().navigateToNextScreen(false);
                    } else {
                        MainActivity.getInstance().navigateToDashboard();
                    }
                } else {
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                            ScreenFactory.createScreen(new ConnectingScreen(null, false, true)),
                            FlowManager.AnimationType.FORWARD_ANIMATE);
                }
            } else {
                BleCentralProvider.getInstance().onResume();
                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                        ScreenFactory.createScreen(new TurnOnToyScreen()),
                        FlowManager.AnimationType.FORWARD_ANIMATE);
            }
        }
    }

    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the layout state stored by onSaveInstanceState; a state that is not a Bundle is
        // passed to super unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    // Child views do not save or restore their own state
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void handleNotification(String eventName, Object... params) {
        if (eventName.equals("ICSN")) {
            navigateWhenReady();
        } else if (eventName.equals("ToyConnectedNotification")) {
            ToyDevice connectedToy = CharacterManager.getInstance().getCurrentToy();
            if (connectedToy != null && connectedToy.isConnected()) {
                // A connected toy counts as the end of the wait, so navigation can happen before
                // 3000 ms if AsyncTaskHandler is already active.
                this.delayElapsed = true;
                navigateWhenReady();
            }
        }
    }
}
