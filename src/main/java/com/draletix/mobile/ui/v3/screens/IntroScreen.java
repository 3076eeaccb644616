/*
 * Screen key tied to the v3_intro layout resource, holding only a one-value State enum. Equality
 * requires the exact same class and the same State constant, and hashing uses that constant alone.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_intro)
public class IntroScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public IntroScreen(State state) {
		this.state = state;
	}

	public IntroScreen() {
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
		IntroScreen other = (IntroScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// A null state passed to the constructor makes this throw.
		return state.hashCode();
	}

}
