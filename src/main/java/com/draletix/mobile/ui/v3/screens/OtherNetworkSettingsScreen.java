/*
 * Screen key for the v3_other_network_settings layout that carries a Wi-Fi network, an enabled
 * flag and a NetworkSettingsView.NetworkSelectionListener for later retrieval. Equality and
 * hashing use only state. Instances built by the no-argument or three-argument constructor all
 * have state DEFAULT and so all compare equal, whatever network or listener they hold.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.draletix.mobile.ui.v3.views.NetworkSettingsView;
import com.draletix.wifi.WifiConnectionManager;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_other_network_settings)
public class OtherNetworkSettingsScreen extends Path {

    public enum State {
        DEFAULT
    }
    private State state = State.DEFAULT;
    private boolean enabled = false;
    private WifiConnectionManager.WifiNetwork network;
    private NetworkSettingsView.NetworkSelectionListener displayMode;

    /**
     * Leaves network and displayMode null and enabled false. Resetting state repeats the field
     * initialiser's DEFAULT.
     */
    public OtherNetworkSettingsScreen() {
        super();
        state = State.DEFAULT;
    }

     /**
      * Only state is set here. The other fields keep their defaults of null, false and null.
      */
     public OtherNetworkSettingsScreen(State state) {
        this.state = state;
    }

    /**
     * State is forced to DEFAULT, so none of the three arguments affect equality or the hash.
     */
    public OtherNetworkSettingsScreen(WifiConnectionManager.WifiNetwork network, boolean enabled, NetworkSettingsView.NetworkSelectionListener displayMode) {
        state = State.DEFAULT;
        this.network = network;
        this.enabled = enabled;
        this.displayMode = displayMode;
    }

	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OtherNetworkSettingsScreen other = (OtherNetworkSettingsScreen) obj;
        if (state != other.state)
            return false;
        return true;
	}

	@Override
	public int hashCode() {
        // Throws if the State constructor received null.
        return state.hashCode();	
    }
    public boolean getEnabled() {
        return enabled;
    }
    public WifiConnectionManager.WifiNetwork getNetwork() {
        return network;
    }
    public NetworkSettingsView.NetworkSelectionListener getDisplayMode() {
        // Returns the listener from the three-argument constructor, otherwise null.
        return displayMode;
    }

}
