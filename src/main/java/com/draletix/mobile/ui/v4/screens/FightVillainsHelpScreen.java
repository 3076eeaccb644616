/*
 * Describes the fight-villains help screen as a Path backed by the v4_fight_villains_help layout,
 * carrying a single Mode value.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_fight_villains_help)
@SuppressLint("NewApi")
public class FightVillainsHelpScreen extends Path {

	private Mode mode;
	
	public FightVillainsHelpScreen(Mode mode){
		this.mode  = mode;
	}
	
	public FightVillainsHelpScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		// Same class and same mode means equal, so two no-argument instances, both DEFAULT,
		// compare equal.
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			FightVillainsHelpScreen other = (FightVillainsHelpScreen) o;
			if (mode != other.mode) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which also reads only mode.
		return mode.hashCode();
	}
	
	public static enum Mode {
		DEFAULT,;
	}
}
