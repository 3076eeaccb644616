/*
 * A flow page where the user types both the SSID and the password of a Wi-Fi network by hand. On
 * attach it binds its widgets, takes the mode, network and listener from the current
 * OtherNetworkSettingsScreen, and fills in the inputs, creating an empty network if the screen has
 * none. On Next, a filled name with an empty password asks for confirmation before going ahead,
 * and an empty name shows an error. Connecting first saves the network to preferences and posts a
 * notification. Then, as on NetworkSettingsView, setup mode hands the network to the listener and
 * goes back, while any other mode asks the toy to join and replaces this page with a
 * ConnectingScreen.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.NotificationCenter;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.KeyboardResizer;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.FlowManager.AnimationType;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.ConnectingScreen;
import com.draletix.mobile.ui.v3.screens.OtherNetworkSettingsScreen;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.Preferences;
import com.draletix.wifi.WifiConnectionManager.WifiNetwork;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class OtherNetworkSettingsView
    extends AutoRelativeLayout
    implements FlowPage
{
    /**
     * The preference key under which saveNetworkInfo stores the whole network object.
     */
    public static final String OTHER_NETWORK_KEY= "OTHERNETWORKKEY";
    /**
     * The notification name posted once the entered network has been saved.
     */
    public static final String OTHER_NETWORK_NOTIFICATION = "ONUN";
    
    @Bind(R.id.nameLabel)
    CustomTextView nameLabel;
    @Bind(R.id.nameInput)
    EditText nameInput;
    @Bind(R.id.passwordLabel)
    CustomTextView passwordLabel;
    @Bind(R.id.passwordInput)
    TextView passwordInput;
    @Bind(R.id.nextButton)
    Button nextButton;
    @Bind(R.id.wifiSetupLabel)
    CustomTextView wifiSetupLabel;
    @Bind(R.id.wifiSetupDescLabel)
    CustomTextView wifiSetupDescLabel;

    @Bind(R.id.setupLayout)
    AutoRelativeLayout setupLayout;
    KeyboardResizer viewHelper = new KeyboardResizer();
    /**
     * Uses the same listener type as NetworkSettingsView, so either page can return a network to
     * the same receiver.
     */
    private NetworkSettingsView.NetworkSelectionListener selectionListener;

    private WifiNetwork networkInfo;
    private boolean isSetupMode = false;

    public OtherNetworkSettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!isInEditMode())
        {
            ButterKnife.bind(this);
            viewHelper.attach(setupLayout);
            setupViews();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (!isInEditMode())
        {
            ButterKnife.unbind(this);
            viewHelper.detach();
        }
    }

    /**
     * One reused Bundle that holds the superclass state under this class's name.
     */
    Bundle savedState = new Bundle();

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();

        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    public void setupViews()
    {
        // The current path must be an OtherNetworkSettingsScreen, or the cast throws.
        OtherNetworkSettingsScreen networkSettingsScreen = (OtherNetworkSettingsScreen) Path.getPath(getContext());
        this.isSetupMode = networkSettingsScreen.getEnabled();
        this.networkInfo = networkSettingsScreen.getNetwork();
        this.selectionListener = networkSettingsScreen.getDisplayMode();

        this.wifiSetupLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        this.wifiSetupDescLabel.setTypeface(Fonts.getTypeface(Fonts.DESCRIPTION_FONT));
        this.nameLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        this.nameInput.setTypeface(Fonts.getTypeface(Fonts.INPUT_FONT));
        this.passwordLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        this.passwordInput.setTypeface(Fonts.getTypeface(Fonts.INPUT_FONT));
        this.nextButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));

        if(this.networkInfo == null)
        	this.networkInfo = new WifiNetwork("", "", "", "4");

        // There is no text watcher here, so edits are only stored when a connection is made.
        this.nameInput.setText(this.networkInfo.SSID);
        this.passwordInput.setText(this.networkInfo.password);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle savedState = (Bundle) state;
            state = savedState.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    /*
     * Only this view's own state is saved and restored; the children are skipped.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        dispatchThawSelfOnly(container);
    }

    @Override
    public AnimationType getFlowEnterDirection()
    {
        return AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override
    public AnimationType getFlowExitDirection()
    {
        return AnimationType.REMOVE_LEFT_OUT_ANIMATE;
    }

    @Override
    public boolean allowsBackNavigation()
    {
        return true;
    }

    @Override
    public void onFlowShown()
    {
    }

    @Override
    public void onFlowHidden()
    {
        MainActivity.hideKeyboard();
    }

    @OnClick(R.id.nextButton)
    public void onNextClicked(View view)
    {
    	// Only emptiness is checked here, with no trimming and no length limits. For example, name
    	// "Home" with an empty password leads to the open-network question, and answering "Yes"
    	// connects with an empty password.
    	if(nameInput.getText().length() > 0 && passwordInput.getText().length() > 0)
    	{
    		connectNetwork();
    	}
    	else if(nameInput.getText().length() > 0)
    	{
            AppUtils.showConfirmDialog("", "Are you sure you want to connect Spider-Man to an open network?", new AppUtils.ActionCallback()
            {
				@Override
				public void onPositive()
				{
					connectNetwork();					
				}
				@Override
				public void onNegative()
				{					
				}
            }, "Yes", "No");    		
    	}
    	else
    	{
            // Shown whenever the name is empty, whatever the password field holds.
            AppUtils.showConfirmDialog("Error",
    				"Please provide Wi-Fi information for Spider-Man to connect to a network.",
    				null,
    				"OK",
    				null);
    	}
    }
    
    private void connectNetwork()
    {
        // Saving comes first, so that the listener and the toy both get the values that were just
        // typed.
        saveNetworkInfo();
        
        if (isSetupMode)
        {
            if (selectionListener != null)
            {
                selectionListener.onNetworkSelected(this.networkInfo);
            }
            // Back
            onBackClicked(null);
        }
        else
        {
            ToyDevice toyDevice = CharacterManager.getInstance().getCurrentToy();
            if (toyDevice != null)
            {
                ToyMessageHandler.getInstance().connectToSsid(toyDevice, this.networkInfo.SSID, this.networkInfo.password);
            }

            // REPLACE is used here, while NetworkSettingsView uses FORWARD_ANIMATE for the same
            // step.
            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                ScreenFactory.createScreen(new ConnectingScreen(this.networkInfo, this.isSetupMode, false)),
                AnimationType.REPLACE);
        }    	
    }

    @OnClick(R.id.backButton)
    public void onBackClicked(View view)
    {
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }
    
    /**
     * Copies the raw input text into networkInfo and stores it under "SSID", "PWD",
     * OTHER_NETWORK_KEY and the SSID itself. The notification is posted last, so observers already
     * find the new values saved.
     */
    private void saveNetworkInfo()
    {
    	this.networkInfo.SSID = nameInput.getText().toString();
    	this.networkInfo.password = passwordInput.getText().toString();
    	Preferences.putString("SSID",  this.networkInfo.SSID);
        Preferences.putString("PWD", this.networkInfo.password);
        
        Preferences.putObject(OtherNetworkSettingsView.OTHER_NETWORK_KEY, this.networkInfo, WifiNetwork.class);
        Preferences.putString(this.networkInfo.SSID, this.networkInfo.password);
        NotificationCenter.getInstance().postNotification(OTHER_NETWORK_NOTIFICATION);
    }    
}
