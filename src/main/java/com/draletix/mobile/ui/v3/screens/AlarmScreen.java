/*
 * Screen key tied to the v3_alarm layout resource, with a one-value State enum as its only data.
 * Both equals and hashCode use state alone, so any two AlarmScreen instances holding the same
 * constant are interchangeable as keys.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_alarm)
public class AlarmScreen extends Path {

    public enum State {
        DEFAULT
    }

    private State state;

    public AlarmScreen(State state) {
        this.state = state;
    }

    public AlarmScreen() {
        state = State.DEFAULT;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlarmScreen other = (AlarmScreen) obj;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when the one-argument constructor was given null.
        return state.hashCode();
    }

}
