/*
 * Marks the content download screen as a Path whose view comes from the v4_content_download
 * layout; a screen's identity is its class plus its Mode, which is DEFAULT unless a constructor
 * argument says otherwise.
 */
package com.draletix.mobile.ui.v4.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.bravelio.spiderman.R;

@ScreenLayout(R.layout.v4_content_download)
@SuppressLint("NewApi")
public class ContentDownloadScreen extends Path {

	private Mode mode;
	
	public ContentDownloadScreen(Mode mode){
		this.mode  = mode;
	}
	
	public ContentDownloadScreen(){
		this.mode = Mode.DEFAULT;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass())
				return false;
			ContentDownloadScreen other = (ContentDownloadScreen) o;
			if (mode != other.mode) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only mode, matching what equals compares.
		return mode.hashCode();
	}
	
	public static enum Mode {
		DEFAULT,;
	}
}
