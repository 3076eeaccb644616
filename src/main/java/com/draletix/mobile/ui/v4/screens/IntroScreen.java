/*
 * Represents the intro screen, a Path using the v4_intro layout, whose identity is its class
 * together with its Mode.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_intro)
@SuppressLint("NewApi")
public class IntroScreen extends Path {

	private Mode mode;
	
	public IntroScreen(Mode mode){
		this.mode  = mode;
	}
	
	public IntroScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			// Rejecting null and other classes first keeps the cast below from failing with a
			// ClassCastException.
			if (o == null || getClass() != o.getClass())
				return false;
			IntroScreen other = (IntroScreen) o;
			if (mode != other.mode) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return mode.hashCode();
	}
	
	public static enum Mode {
		DEFAULT,;
	}
}
