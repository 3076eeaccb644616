/*
 * Stands for the guard mode screen: a Path bound to the v4_guardmode layout whose only state is a
 * Mode.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_guardmode)
@SuppressLint("NewApi")
public class GuardModeScreen extends Path {

	private Mode mode;
	
	public GuardModeScreen(Mode mode){
		this.mode  = mode;
	}
	
	public GuardModeScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			// Past the identity and class checks, equality rests on mode alone, so instances built
			// by the no-argument constructor match.
			GuardModeScreen other = (GuardModeScreen) o;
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
