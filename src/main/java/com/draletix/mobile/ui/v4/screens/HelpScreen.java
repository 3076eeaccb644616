/*
 * Defines the general help screen as a Path over the v4_help layout, holding a Mode that defaults
 * to DEFAULT.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_help)
@SuppressLint("NewApi")
public class HelpScreen extends Path {

	private Mode mode;
	
	public HelpScreen(Mode mode){
		this.mode  = mode;
	}
	
	public HelpScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			HelpScreen other = (HelpScreen) o;
			// Enum constants are singletons, so comparing them with != is an exact equality test
			// for any two modes.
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
