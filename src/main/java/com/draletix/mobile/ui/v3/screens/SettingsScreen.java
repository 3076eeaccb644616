/*
 * Screen key for the v3_settings layout that holds a NetworksListView.BusyListener for later
 * retrieval. Equality and hashing use only state. Two SettingsScreen instances with different
 * listeners but the same State are therefore equal.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.draletix.mobile.ui.v3.views.NetworksListView;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_settings)
public class SettingsScreen extends Path {

    public enum State {
        DEFAULT
    }
    private NetworksListView.BusyListener selectedItem;
    private State state;

    /**
     * SelectedItem stays null, so getSelectedItem returns null for screens built this way.
     */
    public SettingsScreen(State state) {
        this.state = state;
    }
    /**
     * State is fixed to DEFAULT, so this screen equals one built with State.DEFAULT.
     */
    public SettingsScreen(NetworksListView.BusyListener selectedItem) {
        state = State.DEFAULT;
        this.selectedItem = selectedItem;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SettingsScreen other = (SettingsScreen) obj;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return state.hashCode();
    }

    public NetworksListView.BusyListener getSelectedItem() {
        return selectedItem;
    }
}
