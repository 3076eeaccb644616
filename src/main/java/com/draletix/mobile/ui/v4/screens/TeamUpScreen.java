/*
 * Stands for the team-up screen: a Path laid out by v4_teamup whose state is just a Mode.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_teamup)
@SuppressLint("NewApi")
public class TeamUpScreen extends Path {

	private Mode mode;
	
	public TeamUpScreen(Mode mode){
		this.mode  = mode;
	}
	
	public TeamUpScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			TeamUpScreen other = (TeamUpScreen) o;
			if (mode != other.mode) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Derived from mode alone, so two DEFAULT screens of this class give the same hash, as equals
	 * requires.
	 */
	@Override
	public int hashCode() {
		return mode.hashCode();
	}
	
	public static enum Mode {
		DEFAULT,;
	}
}
