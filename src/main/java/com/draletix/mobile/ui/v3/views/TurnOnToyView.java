/*
 * Waits on a screen for the current toy to be connected, then moves the app flow forward. On
 * attach outside edit mode it binds views, registers for two connection notifications and TWDTN,
 * enables auto-connect on the BLE central and runs initialize once per instance; detach undoes
 * each of these and dismisses any dialog. A connection notification, or the initial check in
 * initialize, leads to showSuccess, which, for a connected toy, switches to the success look, goes
 * back twice in the flow and posts navigateRunnable after 1000 ms. navigateRunnable picks the next
 * screen from the toy's setup mode, its profile and the autoAdvance flag that showSuccess stores.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.NotificationCenter;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.v3.screens.AgeScreen;
import com.draletix.mobile.ui.v3.screens.ConnectingScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnHelpScreen;
import com.draletix.mobile.ui.v4.views.FunTipEightView;
import com.draletix.mobile.ui.v4.views.FunTipFiveView;
import com.draletix.mobile.ui.v4.views.FunTipFourView;
import com.draletix.mobile.ui.v4.views.FunTipNineView;
import com.draletix.mobile.ui.v4.views.FunTipOneView;
import com.draletix.mobile.ui.v4.views.FunTipSevenView;
import com.draletix.mobile.ui.v4.views.FunTipSixView;
import com.draletix.mobile.ui.v4.views.FunTipThreeView;
import com.draletix.mobile.ui.v4.views.FunTipTwoView;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 * Waits for the toy to be turned on and connected, then moves on
 */
@SuppressLint("NewApi")
public class TurnOnToyView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver{

    @Bind(R.id.funTipsLayout)
    AutoRelativeLayout funTipsLayout;

    @Bind(R.id.turnOnLabel)
    TextView turnOnLabel;

    @Bind(R.id.successLabel)
    CustomTextView successLabel;

    @Bind(R.id.powerOnLabel)
    DotAnimationTextView powerOnLabel;

    @Bind(R.id.spidyBg)
    ImageView spidyBg;

    @Bind(R.id.helpButton)
    ImageButton helpButton;

    @Bind(R.id.cancelButton)
    Button cancelButton;

    /**
     * Prompt opened for a TWDTN notification; only one is kept, and a new notification dismisses
     * the previous one first.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Reused on every save; the base state sits under the class-name key.
     */
    Bundle savedState = new Bundle();

    /**
     * Constructor
     * @param context
     * @param attributes
     */
    public TurnOnToyView(Context context, AttributeSet attributes){
        super(context, attributes);
        setSaveEnabled(true);
    }

    /**
     * Refreshed from CharacterManager in initialize, showSuccess and handleNotification;
     * navigateRunnable reads it when it runs.
     */
    ToyDevice toy = null;
    /**
     * Written by showSuccess only when the toy is connected and read later by navigateRunnable;
     * true comes from initialize and NewToyConnectedNotification, false from
     * ToyConnectedNotification.
     */
    private boolean autoAdvance = false;
    /**
     * Limits initialize to the first attach, while binding and observer registration repeat on
     * every attach.
     */
    private boolean initialized = false;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!isInEditMode()){
            // Bound before initialize and before any notification can arrive, since both use the
            // fields.
            ButterKnife.bind(this);
            // Each registration here is matched by a removal in onDetachedFromWindow; showSuccess
            // and the TWDTN branch also remove the two connection observers.
            NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);
            NotificationCenter.getInstance().addObserver("NewToyConnectedNotification", this);
            NotificationCenter.getInstance().addObserver("TWDTN", this);
            // A toy of another team is offered (TWDTN) only while this view is attached. Detach
            // turns it off again.
            BleCentralProvider.getInstance().setAutoConnect(true);
            if(!initialized){
                initialized = true;
                initialize();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes any TWDTN prompt so it does not stay open once the view leaves the window.
        dismissDialog(confirmDialog);
        BleCentralProvider.getInstance().setAutoConnect(false);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
        NotificationCenter.getInstance().removeObserver("NewToyConnectedNotification", this);
        NotificationCenter.getInstance().removeObserver("TWDTN", this);
        ButterKnife.unbind(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    /**
     * Initialize
     */
    public void initialize(){

        powerOnLabel.setTypeface(Fonts.getTypeface(Fonts.HEADING));

        successLabel.setTypeface(Fonts.getTypeface(Fonts.HEADING));

        turnOnLabel.setTypeface(Fonts.getTypeface(Fonts.INSTRUCTION));

        cancelButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON));

        //get character info from CharacterManager
        toy = CharacterManager.getInstance().getCurrentToy();

        successLabel.setVisibility(View.INVISIBLE);
        // Shows the waiting text with animation; the showSuccess(true) call below covers a toy
        // that is already connected before any notification arrives, and does nothing otherwise.
        powerOnLabel.setTextAndAnimate("CONTACTING SPIDER-MAN", true);

        showSuccess(true);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle){
            Bundle bundle = (Bundle)state;
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Display success message
     * @param autoAdvance
     */
    public void showSuccess(boolean autoAdvance){
        try{
            toy = CharacterManager.getInstance().getCurrentToy();
            // The whole success path runs only for a non-null, connected toy; otherwise the call
            // has no effect, and any exception in the path is logged and swallowed.
            if(toy != null && toy.isConnected()){

                AppLog.debug("character is connected %b %b", toy.isBleConnected(), SocketConnectionManager.getInstance().isConnected());
                // Later connection events no longer reach showSuccess; the TWDTN dialog outcomes
                // are what register these observers again.
                NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
                NotificationCenter.getInstance().removeObserver("NewToyConnectedNotification", this);

                this.autoAdvance = autoAdvance;

                spidyBg.setImageResource(R.drawable.v4_spidy_power_on_color);
                // The label gets its text without animation and is then hidden; successLabel is
                // the one left visible.
                powerOnLabel.setTextAndAnimate("SUCCESS!", false);

                powerOnLabel.setVisibility(View.INVISIBLE);
                powerOnLabel.setTextSize(80);
                successLabel.setVisibility(View.VISIBLE);
                turnOnLabel.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.INVISIBLE);

                // goBack is called twice in a row, each with the remove-left-out animation, before
                // the delayed navigation is posted.
                FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
                FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);

                handler.removeCallbacks(hideTipsRunnable);
                // Clears every pending post on this handler, including an earlier
                // navigateRunnable, so repeated calls leave one navigation 1000 ms after the last.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(navigateRunnable, 1000);
            }
        }catch(Exception e){
            AppLog.warn(e);
        }
    }

    /**
     * Bound to the main looper, so both runnables run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * In setup mode, autoAdvance true opens AgeScreen and false calls navigateToNextScreen(false);
     * outside setup mode both branches act alike. Example: autoAdvance false, not in setup,
     * profile null, empty token: requestApiToken is called, then ConnectingScreen opens; with a
     * profile it goes straight to the dashboard.
     */
    public Runnable navigateRunnable = new Runnable(){
        @Override
        public void run(){
            if(autoAdvance){
                if(toy.isInSetupMode()){
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new AgeScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
                }else{
                    if(toy.getProfile() == null){
                        AppLog.debug("Toy's profile is null");
                        if(TextUtils.isEmpty(toy.getApiToken())){
                            toy.requestApiToken();
                        }
                        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new ConnectingScreen(null, false, false)), FlowManager.AnimationType.FORWARD_ANIMATE);
                    }else{
                        MainActivity.getInstance().navigateToDashboard();
                    }
                }
            }else{
                if(toy.isInSetupMode()){
                    MainActivity.getInstance().navigateToNextScreen(false);
                }else{
                    if(toy.getProfile() == null){
                        AppLog.debug("Toy's profile is null");
                        if(TextUtils.isEmpty(toy.getApiToken())){
                            toy.requestApiToken();
                        }
                        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new ConnectingScreen(null, false, false)), FlowManager.AnimationType.FORWARD_ANIMATE);
                    }else{
                        MainActivity.getInstance().navigateToDashboard();
                    }
                }
            }
        }
    };

    /**
     * Runs the same reset as the cancel button, passing null since onCancelClick ignores its
     * argument.
     */
    private Runnable hideTipsRunnable = new Runnable(){
        public void run(){
            onCancelClick(null);
        }
    };

    /**
     * NewToyConnectedNotification also plays the new-toy sound and passes autoAdvance true.
     * ToyConnectedNotification passes false. The theme sound plays only in setup mode, and nothing
     * happens unless the current toy is non-null and isConnected().
     */
    @Override
    public void handleNotification(String notification, Object... parameters) {
        if(notification.equals("NewToyConnectedNotification")){
            toy = CharacterManager.getInstance().getCurrentToy();
            if(toy != null && toy.isConnected()){
                toy.playNewToySound();
                if(toy.isInSetupMode()){
                    AppLog.debug("play setup bg music");
                    toy.playThemeSound();
                }
                showSuccess(true);
            }
        }else if(notification.equals("ToyConnectedNotification")){
            toy = CharacterManager.getInstance().getCurrentToy();
            if(toy != null && toy.isConnected()){
                if(toy.isInSetupMode()){
                    AppLog.debug("play setup bg music");
                    toy.playThemeSound();
                }
                showSuccess(false);
            }
        }else if(notification.equals("TWDTN")){
            // Connection events are not handled while the prompt is open; each of its three
            // outcomes registers both observers again.
            NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
            NotificationCenter.getInstance().removeObserver("NewToyConnectedNotification", this);
            // The first parameter must be the team socket id as a String; it is final so the
            // dialog listener can capture it.
            final String teamSocketId = (String)parameters[0];
            if(confirmDialog != null){
                dismissDialog(confirmDialog);
            }
            confirmDialog = new ConfirmDialog("New Spider-Man", "A different Spider-Man is found. Do you want to switch to this Spider-Man?", new ConfirmDialog.ConfirmDialogListener(){
                @Override
                public void onPositiveClick(){
                    // Yes stores the offered team socket id and releases the BLE central.
                    AppUtils.setTeamSocketId(teamSocketId);
                    BleCentralProvider.getInstance().release();
                    NotificationCenter.getInstance().addObserver("ToyConnectedNotification", TurnOnToyView.this);
                    NotificationCenter.getInstance().addObserver("NewToyConnectedNotification", TurnOnToyView.this);
                }
                @Override
                public void onNegativeClick(){
                    NotificationCenter.getInstance().addObserver("ToyConnectedNotification", TurnOnToyView.this);
                    NotificationCenter.getInstance().addObserver("NewToyConnectedNotification", TurnOnToyView.this);
                    // No and dismissal both forget the device with null and resume the BLE
                    // central.
                    BleCentralProvider.getInstance().forgetDevice(null);
                    BleCentralProvider.getInstance().onResume();
                }
                @Override
                public void onDismissed(){
                    NotificationCenter.getInstance().addObserver("ToyConnectedNotification", TurnOnToyView.this);
                    NotificationCenter.getInstance().addObserver("NewToyConnectedNotification", TurnOnToyView.this);
                    BleCentralProvider.getInstance().forgetDevice(null);
                    BleCentralProvider.getInstance().onResume();
                }
            }, "Yes", "No", true);
            confirmDialog.show();
        }
    }

    private void dismissDialog(ConfirmDialog dialog){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    @OnClick(R.id.helpButton)
    public void onHelpClick(View view){
        // Opens the help screen on top with the add-left-in animation.
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new TurnOnHelpScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.cancelButton)
    public void onCancelClick(View view){
        // Hides the tips layout and cancel button and brings back help and the instruction;
        // exceptions, such as a call after unbind has cleared the fields, are only logged.
        try{
            handler.removeCallbacks(hideTipsRunnable);
            funTipsLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);
            turnOnLabel.setVisibility(View.VISIBLE);
        }catch(Exception e){
            AppLog.warn(e);
        }
    }

    public void showRandomFunTip(){
        // Each value from 0 to 8 adds one matching tip view to funTipsLayout; any other value adds
        // nothing.
        int random = AppUtils.randomInRange(0, 8);
        AppLog.debug("random generated %s", random);
        switch(random){
            case 0: {
                FunTipOneView view = new FunTipOneView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 1: {
                FunTipTwoView view = new FunTipTwoView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 2: {
                FunTipThreeView view = new FunTipThreeView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 3: {
                FunTipFourView view = new FunTipFourView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 4: {
                FunTipFiveView view = new FunTipFiveView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 5: {
                FunTipSixView view = new FunTipSixView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 6: {
                FunTipSevenView view = new FunTipSevenView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 7: {
                FunTipEightView view = new FunTipEightView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
            case 8: {
                FunTipNineView view = new FunTipNineView(MainActivity.getInstance());
                funTipsLayout.addView(view);
                break;
            }
        }
    }
}
