/*
 * Screen key tied to the v3_support layout resource, holding only a one-value State enum. Equals
 * and hashCode use state alone, so every instance built with DEFAULT is interchangeable with every
 * other.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_support)
public class SupportScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public SupportScreen(State state) {
		this.state = state;
	}

	public SupportScreen() {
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
		SupportScreen other = (SupportScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException if the constructor received null.
		return state.hashCode();
	}

}
