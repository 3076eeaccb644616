/*
 * A page in the app's flow where the user enters the password for a Wi-Fi network already picked
 * on the current NetworkSettingsScreen. Each time the page is attached to the window it binds its
 * widgets and reads the network, mode and listener from that screen. It also fills in any stored
 * password and saves every edit under the network's SSID. On Next, the password is checked against
 * limits that depend on the network's security. In setup mode the network is handed to the
 * listener and the page goes back; otherwise the current toy is told to join the network and the
 * flow moves on to a ConnectingScreen.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.common.KeyboardResizer;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.FlowManager.AnimationType;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.ConnectingScreen;
import com.draletix.mobile.ui.v3.screens.NetworkSettingsScreen;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.Preferences;
import com.draletix.wifi.WifiConnectionManager;
import com.draletix.wifi.WifiConnectionManager.WifiNetwork;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class NetworkSettingsView
    extends AutoRelativeLayout
    implements FlowPage
{
    
    /**
     * These fields are filled by ButterKnife.bind in onAttachedToWindow and set to null again on
     * detach, so they can only be used while the view is attached.
     */
    @Bind(R.id.passwordLabel)
    CustomTextView passwordLabel;
    @Bind(R.id.networkLabel)
    CustomTextView networkLabel;
    @Bind(R.id.passwordInput)
    TextView passwordInput;
    @Bind(R.id.nextButton)
    Button nextButton;
    @Bind(R.id.backButton)
    ImageButton backButton;
    @Bind(R.id.wifiSetupLabel)
    CustomTextView wifiSetupLabel;
    @Bind(R.id.networkItemView)
    NetworkItemView networkItemView;

    @Bind(R.id.setupLayout)
    AutoRelativeLayout setupLayout;
    /**
     * Attached to setupLayout while the view is on the window and detached when it leaves.
     */
    KeyboardResizer viewHelper = new KeyboardResizer();
    /**
     * Comes from the screen's getDisplayMode. It is only used in setup mode and may be null, in
     * which case the page just goes back.
     */
    private NetworkSelectionListener selectionListener;
    /**
     * Kept so that setupViews can remove the watcher from an earlier attach before adding a new
     * one; without this, each re-attach would stack another watcher on the input.
     */
    private TextWatcher passwordWatcher;

    /**
     * Set from the screen in setupViews and used there with no null check, so the screen must
     * supply a network.
     */
    private WifiNetwork networkInfo;
    /**
     * Taken from the screen's getEnabled. It chooses between returning the network to the listener
     * and starting a connection on the toy.
     */
    private boolean isSetupMode = false;

    public NetworkSettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Turns on state saving so that the save and restore overrides below are called for this
        // view.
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
            // Binding has to come first, because both attaching the resizer to setupLayout and
            // setupViews read the bound fields. Skipping edit mode keeps the layout preview from
            // running this code.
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
            // After unbinding, the fields are null; the resizer is detached so it stops acting on
            // the layout.
            ButterKnife.unbind(this);
            viewHelper.detach();
        }
    }

    /**
     * One Bundle is reused for every save. The superclass state is stored in it under this class's
     * name.
     */
    Bundle savedState = new Bundle();

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();

        // The runtime class name is the key, and onRestoreInstanceState uses the same key to
        // unwrap the state.
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    public void setupViews()
    {
        // The current path must be a NetworkSettingsScreen; if it is any other screen, the cast
        // throws.
        NetworkSettingsScreen networkSettingsScreen = (NetworkSettingsScreen) Path.getPath(getContext());
        this.isSetupMode = networkSettingsScreen.getEnabled();
        this.networkInfo = networkSettingsScreen.getNetwork();
        this.selectionListener = networkSettingsScreen.getDisplayMode();

        this.wifiSetupLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        this.passwordLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        this.networkLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        this.passwordInput.setTypeface(Fonts.getTypeface(Fonts.INPUT_FONT));
        this.nextButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));

        ToyDevice toyDevice = CharacterManager.getInstance().getCurrentToy();
        // With no current toy, a null status is passed on to the network item.
        String toyStatus =
            (toyDevice != null) ? toyDevice.getConnectionStatus() : null;
        
        this.networkItemView.setNetwork(networkInfo.SSID, networkInfo.capabilities, false, networkInfo.maxAttempts, toyStatus);

        // A null or empty stored password is shown as an empty field.
        passwordInput.setText(TextUtils.isEmpty(networkInfo.password) ? "" : networkInfo.password);
        passwordInput.removeTextChangedListener(passwordWatcher);
        // The new watcher is only added after setText, so the pre-filled value itself is not saved
        // again by this watcher.
        passwordWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Every edit is stored with the network's SSID as the preference key, so a typed
                // password is kept even if Next is never pressed.
                Preferences.putString(networkInfo.SSID, editable.toString());
            }
        };
        passwordInput.addTextChangedListener(passwordWatcher);

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Unwraps the Bundle built in onSaveInstanceState. A state that is not a Bundle is passed
        // to the superclass unchanged.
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
        // Mirrors dispatchSaveInstanceState, so the child views never get their own saved state
        // back.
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
        // Hides the soft keyboard so it does not stay open over the next page.
        MainActivity.hideKeyboard();
    }

    @OnClick(R.id.nextButton)
    public void onNextClicked(View view)
    {
        MainActivity.hideKeyboard();

        // The text is trimmed before it is checked and stored. For example, "  secret123 " becomes
        // "secret123" (nine characters), which passes the default limits of 8 to 63.
        String password = this.passwordInput.getText().toString().trim();
        if (validatePassword(password))
        {
            // Besides the field and the per-SSID key, the password is also written under the fixed
            // keys "SSID" and "PWD".
            this.networkInfo.password = password;
            Preferences.putString(this.networkInfo.SSID, password);
            Preferences.putString("SSID", this.networkInfo.SSID);
            Preferences.putString("PWD", password);

            // In setup mode no connection starts here: the listener receives the network with its
            // password set, and the page goes back.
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
                // A connect request is only sent when a toy is current, but the page moves to the
                // connecting screen either way.
                if (toyDevice != null)
                {
                    ToyMessageHandler.getInstance().connectToSsid(toyDevice, this.networkInfo.SSID, this.networkInfo.password);
                }

                // isSetupMode is always false on this branch, so the ConnectingScreen gets false
                // for it.
                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                    ScreenFactory.createScreen(new ConnectingScreen(this.networkInfo, this.isSetupMode, false)),
                    AnimationType.FORWARD_ANIMATE);
            }
        }
    }

    /**
     * Returns true only when the password is non-empty and its length lies within the
     * security-based limits. Each failure shows one error dialog. Emptiness is checked first, so
     * an empty entry gets the "must enter" message rather than the minimum-length one.
     */
    private boolean validatePassword(String password)
    {
        boolean isValid = false;

        int minPasswordLength = getMinPasswordLength();
        int maxPasswordLength = getMaxPasswordLength();

        if (TextUtils.isEmpty(password))
        {
            AppUtils.showConfirmDialog("Error", String.format("You must enter a password for \"%s\" network.", this.networkInfo.SSID), null, "OK", null);
        }
        else if (password.length() < minPasswordLength)
        {
            String message = String.format("Password must contain at least %d characters!", minPasswordLength);
            AppUtils.showConfirmDialog("Error", message, null, "OK", null);
        }

        else if (password.length() > maxPasswordLength)
        {
            String message = String.format("Password can not contain more than %d characters!", maxPasswordLength);
            AppUtils.showConfirmDialog("Error", message, null, "OK", null);
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }

    /**
     * The minimum is 8 by default. It is 5 when the capabilities mention WEP but neither PSK nor
     * EAP. For example, "[WEP][ESS]" gives 5, while "[WPA2-PSK-CCMP][ESS]" or empty capabilities
     * give 8.
     */
    private int getMinPasswordLength()
    {
        int nMinLength = 8;

        if (this.networkInfo != null 
            && !TextUtils.isEmpty(this.networkInfo.capabilities))
        {
            if (!this.networkInfo.capabilities.contains("PSK") 
                && !this.networkInfo.capabilities.contains("EAP") 
                && this.networkInfo.capabilities.contains("WEP"))
            {
                nMinLength = 5;
            }
        }

        return nMinLength;
    }

    /**
     * The maximum is 63 by default. For the same WEP-only case as the minimum it is
     * Integer.MAX_VALUE, which no string length can exceed, so the too-long check never fires.
     */
    private int getMaxPasswordLength()
    {
        int nMaxLength = 63;

        if (this.networkInfo != null 
            && !TextUtils.isEmpty(this.networkInfo.capabilities))
        {
            if (!this.networkInfo.capabilities.contains("PSK") 
                && !this.networkInfo.capabilities.contains("EAP") 
                && this.networkInfo.capabilities.contains("WEP"))
            {
                nMaxLength = Integer.MAX_VALUE;
            }
        }

        return nMaxLength;
    }

    @OnClick(R.id.backButton)
    public void onBackClicked(View view)
    {
        // Pops this page using the same animation that getFlowExitDirection reports.
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    /**
     * Receives the picked network, whose password field has already been set from the input.
     */
    public interface NetworkSelectionListener
    {
        void onNetworkSelected(WifiConnectionManager.WifiNetwork network);
    }
}
