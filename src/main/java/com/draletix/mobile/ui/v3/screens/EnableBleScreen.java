/*
 * Screen key tied to the v3_enable_ble layout resource, holding only a one-value State enum.
 * Instances compare equal and share a hash whenever they hold the same State, whichever
 * constructor built them.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_enable_ble)
public class EnableBleScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public EnableBleScreen(State state) {
		this.state = state;
	}

	public EnableBleScreen() {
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
		EnableBleScreen other = (EnableBleScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Throws if the State constructor received null.
		return state.hashCode();
	}

}
