/*
 * Screen key tied to the v3_dashboard layout resource, with a one-value State enum as its only
 * data. Equality and hashing depend solely on state, so a DashboardScreen built with the
 * no-argument constructor equals one built with State.DEFAULT.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_dashboard)
public class DashboardScreen extends Path {

    public enum State {
        DEFAULT
    }

    private State state;

    public DashboardScreen(State state) {
        this.state = state;
    }

    public DashboardScreen() {
        this.state = State.DEFAULT;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DashboardScreen other = (DashboardScreen) obj;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null state from the one-argument constructor makes this throw.
        return state.hashCode();
    }
}
