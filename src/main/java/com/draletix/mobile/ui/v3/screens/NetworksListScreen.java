/*
 * Screen key for the v3_networks_list layout that holds an enabled flag and a
 * NetworksListView.BusyListener for the view to read. Unlike the other screens in this package, it
 * compares by identity. Two separately built instances are therefore never equal, even with the
 * same state.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.draletix.mobile.ui.v3.views.NetworksListView;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_networks_list)
public class NetworksListScreen extends Path {

    public enum State {
        DEFAULT
    }
    private NetworksListView.BusyListener selectedItem;
    private boolean enabled = false;
    private State state = State.DEFAULT;

	public NetworksListScreen() {
        state = State.DEFAULT;
    }

    public NetworksListScreen(State state) {
        this.state = state;
    }
    /**
     * State is fixed to DEFAULT, so the arguments change nothing about hashing.
     */
    public NetworksListScreen(boolean enabled, NetworksListView.BusyListener selectedItem) {
        state = State.DEFAULT;
        this.enabled = enabled;
        this.selectedItem = selectedItem;
    }

	// Only the same instance counts as equal
	@Override
	public boolean equals(Object obj) {
        return this == obj;
	}

	@Override
	public int hashCode() {
        // Hashing still uses state. An instance is equal only to itself, so the hash stays
        // consistent with equals. A null state from the State constructor makes this throw.
        return state.hashCode();	
    }
    public boolean getEnabled() {
        return enabled;
    }
    public NetworksListView.BusyListener getSelectedItem() {
        return selectedItem;
    }
}
