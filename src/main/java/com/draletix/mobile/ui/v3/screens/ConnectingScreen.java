/*
 * Screen key for the v3_connecting layout that carries a Wi-Fi network and enabled and secured
 * flags from the caller to whatever later reads the getters. Only state takes part in equality and
 * hashing. The constructor never changes state and no setter exists, so it is always DEFAULT. As a
 * result, every ConnectingScreen equals every other one, whatever network or flags it holds.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.draletix.wifi.WifiConnectionManager;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_connecting)
public class ConnectingScreen extends Path {

    public enum State {
        DEFAULT
    }
    private boolean secured;
    private boolean enabled = false;
    private WifiConnectionManager.WifiNetwork network;
    private State state = State.DEFAULT;

    /**
     * The constructor does not touch state, so the DEFAULT value from the field initialiser is
     * what equals and hashCode see.
     */
    public ConnectingScreen(WifiConnectionManager.WifiNetwork network, boolean enabled, boolean secured) {
        this.network = network;
        this.enabled = enabled;
        this.secured = secured;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConnectingScreen other = (ConnectingScreen) obj;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Returns the same value for every instance, which matches equals treating all instances
        // as equal.
        return state.hashCode();
    }

    public boolean getEnabled() {
        return enabled;
    }
    public WifiConnectionManager.WifiNetwork getNetwork() {
        return network;
    }
    public boolean getSecured() {
        return secured;
    }
}
