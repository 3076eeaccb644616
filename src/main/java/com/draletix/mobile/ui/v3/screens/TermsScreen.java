/*
 * Screen key tied to the v3_terms layout resource, holding only a one-value State enum. Two
 * TermsScreen instances are equal and hash alike whenever their State constants match.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_terms)
public class TermsScreen extends Path {

	public enum State {
		DEFAULT
	}

	private State state;

	public TermsScreen(State state) {
		this.state = state;
	}

	public TermsScreen() {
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
		TermsScreen other = (TermsScreen) obj;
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
