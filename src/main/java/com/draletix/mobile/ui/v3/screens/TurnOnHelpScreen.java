/*
 * Screen key tied to the v3_turn_on_help layout resource, holding only a one-value State enum.
 * Equality requires the exact same class and State constant, and hashing uses that constant alone.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_turn_on_help)
public class TurnOnHelpScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public TurnOnHelpScreen(State state) {
		this.state = state;
	}

	public TurnOnHelpScreen() {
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
		TurnOnHelpScreen other = (TurnOnHelpScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Throws if the State constructor was passed null.
		return state.hashCode();
	}

}
