/*
 * Screen key tied to the v3_splash layout resource, holding only a one-value State enum. Equality
 * needs the same class and the same State constant, and the hash is that constant's hash.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_splash)
public class SplashScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public SplashScreen(State state) {
		this.state = state;
	}

	public SplashScreen() {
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
		SplashScreen other = (SplashScreen) obj;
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
