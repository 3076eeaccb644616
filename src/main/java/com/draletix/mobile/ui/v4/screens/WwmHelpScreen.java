/*
 * Names the screen shown with the v4_wwm_help layout as a Path, identified by its class and its
 * Mode.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_wwm_help)
@SuppressLint("NewApi")
public class WwmHelpScreen extends Path {

	private Mode mode;
	
	public WwmHelpScreen(Mode mode){
		this.mode  = mode;
	}
	
	public WwmHelpScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			WwmHelpScreen other = (WwmHelpScreen) o;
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
	
	/**
	 * DEFAULT is the only constant, so every instance made by either constructor with a non-null
	 * mode equals every other.
	 */
	public static enum Mode {
		DEFAULT,;
	}
}
