/*
 * Screen key for the v3_selection layout that carries an enabled flag and a
 * SelectionView.SelectionMode. Its three-value State can be changed after construction through
 * setState. Equality and hashing depend only on state. Calling setState on an instance already
 * stored in a hash-based collection therefore changes its hash, and later lookups by an equal key
 * can miss it.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.draletix.mobile.ui.v3.views.SelectionView;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_selection)
public class SelectionScreen extends Path {

	public enum State {
		DEFAULT, ALIAS, POWER
	}

	private State state;
	/**
	 * Stays ALIAS for the no-argument and State constructors; only the two-argument constructor
	 * replaces it.
	 */
	private SelectionView.SelectionMode selectionType = SelectionView.SelectionMode.ALIAS;
	private boolean enabled = false;

	public SelectionScreen() {
		state = State.DEFAULT;
	}

	/**
	 * Enabled remains false and selectionType remains ALIAS after this constructor.
	 */
	public SelectionScreen(State state) {
		this.state = state;
		enabled = enabled;
	}

	/**
	 * State is DEFAULT here, so instances differing only in enabled or selection mode compare
	 * equal.
	 */
	public SelectionScreen(boolean enabled, SelectionView.SelectionMode selectionType) {
		state = State.DEFAULT;
		this.enabled = enabled;
		this.selectionType = selectionType;
	}

	public void setState(State state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelectionScreen other = (SelectionScreen) obj;
		if (state != other.state)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Throws if state was set to null by a constructor or by setState.
		return state.hashCode();
	}

	public boolean getEnabled() {
		return enabled;
	}

	public SelectionView.SelectionMode getSelectionType() {
		return selectionType;
	}
}
