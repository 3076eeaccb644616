/*
 * Screen key for the v3_network_settings layout that passes a Wi-Fi network, an enabled flag and a
 * NetworkSettingsView.NetworkSelectionListener on through getters. Equality and hashing look only
 * at state. Two instances with different networks but the same State therefore count as the same
 * key.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.draletix.mobile.ui.v3.views.NetworkSettingsView;
import com.draletix.wifi.WifiConnectionManager;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_network_settings)
public class NetworkSettingsScreen extends Path {

    public enum State {
        DEFAULT
    }
    private State state;
    private boolean enabled = false;
    private WifiConnectionManager.WifiNetwork network;
    private NetworkSettingsView.NetworkSelectionListener displayMode;
    
    /**
     * Leaves network and displayMode null and enabled false, so the getters return those defaults.
     */
    public NetworkSettingsScreen(State state) {
        this.state = state;
    }
    /**
     * Always sets state to DEFAULT. Screens built here therefore all equal each other and any
     * screen built with State.DEFAULT, whatever network or listener they carry.
     */
    public NetworkSettingsScreen(WifiConnectionManager.WifiNetwork network, boolean enabled, NetworkSettingsView.NetworkSelectionListener displayMode) {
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
        NetworkSettingsScreen other = (NetworkSettingsScreen) obj;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null state from the first constructor makes this throw.
        return state.hashCode();
    }

    public boolean getEnabled() {
        return enabled;
    }
    public WifiConnectionManager.WifiNetwork getNetwork() {
        return network;
    }
    /**
     * Returns the listener given to the three-argument constructor, or null if the State
     * constructor was used.
     */
    public NetworkSettingsView.NetworkSelectionListener getDisplayMode() {
        return displayMode;
    }
}
