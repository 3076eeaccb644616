/*
 * A MediaPlayer that holds at most one Equalizer and one LoudnessEnhancer bound to its own audio
 * session. applyEffects frees any existing pair and builds a new pair through AppUtils, while
 * releaseEffects disables and frees both. Each method catches and logs any exception, so a failure
 * in the effects is never thrown to the caller.
 */
package com.draletix.audio;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;

import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

/**
 * Extends MediaPlayer to provide holder for equalizer for the player.
 */
public class EffectMediaPlayer extends MediaPlayer {

	/**
	 * The equalizer for the effect
	 */
	private Equalizer equalizer;
	
	private LoudnessEnhancer loudnessEnhancer;

	/**
	 * Loop SE infinitely
	 */
	public boolean loop = false;

	/**
	 * The fields are set to null after release, so a second call does nothing.
	 */
	public void releaseEffects() {
		try {
			AppLog.debug("BackgroundEffectMediaPlayer: on completion");
			// Release any previous equalizer
			if (equalizer != null) {
				AppLog.debug("BackgroundEffectMediaPlayer: on completion: releasing prev bg equalizer.");
				equalizer.setEnabled(false);
				equalizer.release();
				equalizer = null;
			}
			if (loudnessEnhancer != null) {
				loudnessEnhancer.setEnabled(false);
				loudnessEnhancer.release();
				loudnessEnhancer = null;
			}
		} catch (Exception e) {
			AppLog.warn(e);
		}
	}

	/**
	 * Apply equalizers to the effect bgplayer
	 */
	@TargetApi(21)
	public void applyEffects() {
		try {
			AppLog.debug("BackgroundEffectMediaPlayer: Applying equalizer.");

			// Release any previous equalizer
			if (equalizer != null) {
				AppLog.debug("BackgroundEffectMediaPlayer: releasing prev bg equalizer.");
				equalizer.setEnabled(false);
				equalizer.release();
				equalizer = null;
			}

			// The old equalizer is released before this one is created, so only one is attached to
			// the session.
			equalizer = AppUtils.createEqualizer(this.getAudioSessionId());
			
			if (loudnessEnhancer != null) {
				loudnessEnhancer.setEnabled(false);
				loudnessEnhancer.release();
				loudnessEnhancer = null;
			}

			loudnessEnhancer = AppUtils.createLoudnessEnhancer(this.getAudioSessionId());
			
		} catch (Exception e) {
			AppLog.warn(e);
		}
	}
}
