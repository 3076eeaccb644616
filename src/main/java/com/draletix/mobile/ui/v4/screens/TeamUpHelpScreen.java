/*
 * Declares the team-up help screen as a Path tied to the v4_teamup_help layout and carrying one
 * Mode value, DEFAULT when none is passed.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_teamup_help)
@SuppressLint("NewApi")
public class TeamUpHelpScreen extends Path {

	private Mode mode;
	
	public TeamUpHelpScreen(Mode mode){
		this.mode  = mode;
	}
	
	public TeamUpHelpScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			// The class check above guarantees the cast succeeds; mode is then the only field
			// compared.
			TeamUpHelpScreen other = (TeamUpHelpScreen) o;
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
