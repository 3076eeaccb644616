/*
 * Models the hangout screen as a Path rendered from v4_hangout, with equality and hashing driven
 * by its Mode.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_hangout)
@SuppressLint("NewApi")
public class HangoutScreen extends Path {

	private Mode mode;
	
	public HangoutScreen(Mode mode){
		this.mode  = mode;
	}
	
	public HangoutScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			HangoutScreen other = (HangoutScreen) o;
			if (mode != other.mode) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Equal screens share a mode, so they get the same hash; every DEFAULT screen of this
		// class hashes alike.
		return mode.hashCode();
	}
	
	public static enum Mode {
		DEFAULT,;
	}
}
