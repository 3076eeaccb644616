/*
 * Screen key tied to the v3_age layout resource through its ScreenLayout annotation, holding only
 * a one-value State enum. Equality and hashing both come from state alone, so any two AgeScreen
 * instances built with the same State compare equal and hash alike.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_age)
public class AgeScreen extends Path {

    public enum State {
        DEFAULT
    }

    private State state;

    public AgeScreen(State state) {
        this.state = state;
    }

    public AgeScreen() {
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
        AgeScreen other = (AgeScreen) obj;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The state must be non-null: passing null to the one-argument constructor makes this call
        // throw a NullPointerException.
        return state.hashCode();
    }

}
