/*
 * Screen key tied to the v3_email layout resource, holding only a one-value State enum. Two
 * EmailScreen instances are equal and hash alike exactly when they hold the same State constant.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_email)
public class EmailScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public EmailScreen(State state) {
		this.state = state;
	}

	public EmailScreen() {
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
		EmailScreen other = (EmailScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The state must be non-null, or this throws.
		return state.hashCode();
	}

}
