/*
 * Shows a Bluetooth prompt screen. Once attached to a window it binds its child views, sets their
 * fonts and starts a BluetoothStateMonitor on the system adapter, and it stops that monitor when
 * detached. Tapping the enable button asks the monitor to request Bluetooth only when the monitor
 * reports it off. When the monitor reports Bluetooth on, the view stops monitoring and shows a
 * short toast. Saved state wraps the base view state in a Bundle under the class name, and child
 * views' state is neither saved nor restored.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.ble.BluetoothStateMonitor;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.common.AppUtils;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;

/**
 * onboarding flash for bluetooth
 */
@SuppressLint("NewApi")
public class BluetoothEnableView extends RelativeLayout{
    /**
     * Created by initialize on each attach outside edit mode, so it is still null after an
     * edit-mode attach; onDetachedFromWindow checks for that before stopping it.
     */
    private BluetoothStateMonitor bluetoothEnabler;

    @Bind(R.id.bg)
    ImageView backgroundImage;

    @Bind(R.id.connectingLabel)
    TextView connectingLabel;

    @Bind(R.id.bluetoothLogo)
    ImageView bluetoothLogo;

    @Bind(R.id.bleStatusLabel)
    TextView bleStatusLabel;

    @Bind(R.id.enableBLEButton)
    Button enableBLEButton;

    Bundle savedState = new Bundle();

    /**
     * Constructor
     * @param context
     * @param attributes
     */
    public BluetoothEnableView(Context context, AttributeSet attributes){
        super(context, attributes);
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding happens on attach rather than in onFinishInflate, so the @Bind fields are set
        // only between attach and detach, and it must come before initialize, which uses them.
        ButterKnife.bind(this);
        // The layout editor reports edit mode, and initialize is skipped there because it reaches
        // MainActivity and the Bluetooth system service.
        if(!isInEditMode()){
            initialize();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(bluetoothEnabler != null){
            bluetoothEnabler.stopMonitoring();
        }
        // Clears the bound fields; a later attach binds again and builds a fresh monitor through
        // initialize.
        ButterKnife.unbind(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // The base state is stored under the class name, the same key onRestoreInstanceState reads
        // back.
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    /**
     * Perform some initialization
     */
    public void initialize(){
        connectingLabel.setTypeface(Fonts.getTypeface(Fonts.HEADING));
        bleStatusLabel.setTypeface(Fonts.getTypeface(Fonts.STATUS));
        enableBLEButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON));

        // The adapter comes from the BluetoothManager system service reached through the
        // MainActivity instance, not through this view's own context.
        BluetoothAdapter btAdapter = ((BluetoothManager)MainActivity.getInstance().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        bluetoothEnabler = new BluetoothStateMonitor(MainActivity.getInstance(), btAdapter,  new BluetoothStateMonitor.StateListener(){
            @Override
            public void onBluetoothOn() {
                // Monitoring stops at the first on-event, so the toast appears once per monitor.
                bluetoothEnabler.stopMonitoring();
                AppUtils.showToast("done enabled", 1000);
            }

            @Override
            public void onBluetoothOff(){
                //don't do anything
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A Bundle is unwrapped by the class-name key; any other state goes to the base class
        // unchanged.
        if(state instanceof Bundle){
            Bundle bundle = (Bundle)state;
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view, so its children do not save their own state under their ids.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @OnClick(R.id.enableBLEButton)
    public void onEnableBleClick(){
        // The request is made only while Bluetooth is reported off; a tap while it is on does
        // nothing.
        if(!bluetoothEnabler.isBluetoothEnabled()){
            bluetoothEnabler.requestEnable();
        }
    }
}
