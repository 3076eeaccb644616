/*
 * Represents the fight-villains screen as a Path laid out by v4_fight_villains, with a Mode field
 * that the no-argument constructor fills with DEFAULT.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_fight_villains)
@SuppressLint("NewApi")
public class FightVillainsScreen extends Path {

	private Mode mode;
	
	public FightVillainsScreen(Mode mode){
		this.mode  = mode;
	}
	
	public FightVillainsScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			// A subclass instance never equals this one, because the classes must match exactly,
			// not just by inheritance.
			if (o == null || getClass() != o.getClass())
				return false;
			FightVillainsScreen other = (FightVillainsScreen) o;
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
