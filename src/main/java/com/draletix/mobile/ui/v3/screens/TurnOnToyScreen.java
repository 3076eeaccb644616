/*
 * Screen key tied to the v3_turn_on_toy layout resource, holding only a one-value State enum.
 * Instances with the same State compare equal and share a hash, whichever constructor built them.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_turn_on_toy)
public class TurnOnToyScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public TurnOnToyScreen(State state) {
		this.state = state;
	}

	public TurnOnToyScreen() {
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
		TurnOnToyScreen other = (TurnOnToyScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// A null state from the constructor makes this throw NullPointerException.
		return state.hashCode();
	}

}
