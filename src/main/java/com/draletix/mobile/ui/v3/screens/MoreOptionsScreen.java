/*
 * Screen key tied to the v3_more_options layout resource, holding only a one-value State enum.
 * Equals and hashCode look at state only, so all instances built with DEFAULT are interchangeable.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_more_options)
public class MoreOptionsScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public MoreOptionsScreen(State state) {
		this.state = state;
	}

	public MoreOptionsScreen() {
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
		MoreOptionsScreen other = (MoreOptionsScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException if the constructor was given a null state.
		return state.hashCode();
	}

}
