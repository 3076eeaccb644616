/*
 * Declares the hangout help screen as a Path using the v4_hangout_help layout and keyed by its
 * Mode.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_hangout_help)
@SuppressLint("NewApi")
public class HangoutHelpScreen extends Path {

	private Mode mode;
	
	public HangoutHelpScreen(Mode mode){
		this.mode  = mode;
	}
	
	public HangoutHelpScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		// A reference to the same object skips every check and returns true; otherwise the class
		// and mode must match.
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			HangoutHelpScreen other = (HangoutHelpScreen) o;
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
