package com.draletix.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import com.draletix.NotificationCenter;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.io.IOException;

/**
 * Manages and provides functionality for playing audio files.
 */
@TargetApi(9)
public class AudioPlayer implements NotificationCenter.NotificationObserver {

	/**
	 * Singleton reference
	 */
	private static AudioPlayer instance;

	/**
	 * Player for audio playback
	 */
	private MediaPlayer mediaPlayer = null;

	/**
	 * Visualizer for audio playback, which provides audio processing and level
	 * metering.
	 */
	private Visualizer visualizer = null;

	/**
	 * AudioRecorder for capturing audio waves.
	 */
	private static AudioRecorder recorder = null;

	/**
	 * When set, levels are computed from the AudioRecorder buffer with
	 * computePcmLevel instead of from the Visualizer data with
	 * computeByteLevel.
	 */
	private static boolean recordingEnabled = false;

	/**
	 * Listener for completion of play-back of a file.
	 */
	private CompletionListener completionListener = null;

	/**
	 * The current source of audio file.
	 */
	private String dataSource = null;

	/**
	 * Divisor applied to Math.log of the peak square.
	 */
	private static float logScale = 9.688374F;

	/**
	 * Result of scaling of Math.log(float) according to log scale above.
	 */
	private float level;

	/**
	 * The most recently computed level.
	 */
	private float currentLevel;

	/**
	 * Ratio of the current stream volume to the maximum; -1 until computed.
	 */
	private float volumeScale = -1f;

	/**
	 * The duration of track
	 */
	private int duration = 0;

	/**
	 * Constructor. Registers for volume level changes.
	 */
	public AudioPlayer() {

		// Register Volume Level listener
		NotificationCenter.getInstance().addObserver(
				"VolumeLevelChanged", this);

		// Forced off on every construction, so the recorder is never created here and every branch
		// guarded by this flag is skipped. Levels then always come from the Visualizer bytes.
		recordingEnabled = false;

		if (recordingEnabled && recorder == null) {
			recorder = new AudioRecorder();
		}

		// Reads as 0 until the first capture callback arrives.
		currentLevel = 0;
	}

	/**
	 * Prepares the shared AudioPlayer with the specified file, volume and
	 * loop.
	 * 
	 * @param filename
	 * @param volume
	 * @param loop
	 * @return
	 */
	public static AudioPlayer createPlayer(String filename, float volume,
			boolean loop) {

		// The instance is built once and shared. Every call still gives it a fresh MediaPlayer and
		// Visualizer, releasing the previous ones first.
		if (instance == null) {
			instance = new AudioPlayer();
		}

		if (instance.visualizer != null) {
			instance.visualizer.release();
		}
		if (instance.mediaPlayer != null) {
			instance.mediaPlayer.release();
		}
		instance.mediaPlayer = new MediaPlayer();
		if (recordingEnabled) {
			recorder.startRecording();
		}

		// Bound to the player's audio session, so it measures only this player's output. The
		// session id exists as soon as the player does, before any data source is set.
		instance.visualizer = new Visualizer(instance.mediaPlayer
				.getAudioSessionId());
		// Index 1 of the range is the largest capture size the device allows.
		instance.visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

		Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
			public void onWaveFormDataCapture(Visualizer visualizer,
					byte[] bytes, int samplingRate) {
				instance.updateWaveLevel(bytes);
			}

			public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
					int samplingRate) {
				// FFT bytes go through the same peak-square computation as waveform bytes.
				instance.updateFftLevel(bytes);
			}
		};
		// Only FFT capture is requested (waveform false, fft true), at half the maximum rate, so
		// levels arrive through onFftDataCapture.
		instance.visualizer.setDataCaptureListener(listener,
				Visualizer.getMaxCaptureRate() / 2, false, true);

		try {
			instance.mediaPlayer.setDataSource(filename);
			instance.mediaPlayer.setVolume(volume, volume);
			instance.mediaPlayer.setLooping(loop);

			instance.mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						public void onCompletion(MediaPlayer mp) {
							try {
								// The listener is read when playback ends, so one set after this
								// call still fires.
								if (instance.completionListener != null) {
									instance.completionListener
											.onPlaybackCompleted();
								}
							} catch (IllegalStateException e) {
								AppLog.error(e);
							}
						}

					});

			instance.mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer arg0) {
							instance.duration = instance.mediaPlayer
									.getDuration();
							Application.getInstance().startTimer(
									"AudioPlayDuration");
						}
					});

			// Blocking prepare. On failure the player and Visualizer are released and the
			// instance is returned without them.
			instance.mediaPlayer.prepare();
		} catch (Exception e) {
			AppLog.error(e);
			instance.visualizer.release();
			instance.visualizer = null;
			instance.mediaPlayer.release();
			instance.mediaPlayer = null;
		}

		return instance;
	}

	/**
	 * Plays this AudioPlayer.
	 * 
	 */
	public void play() {

		if (mediaPlayer != null) {

			AppUtils.applyEqualizer(mediaPlayer);

			mediaPlayer.start();

			// Built only when none exists yet; otherwise the existing Visualizer is just
			// re-enabled.
			if (visualizer == null) {
				Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
						updateWaveLevel(bytes);
					}

					public void onFftDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
						updateFftLevel(bytes);
					}
				};

				visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				visualizer.setDataCaptureListener(listener,
						Visualizer.getMaxCaptureRate() / 2, false, true);
			}

			visualizer.setEnabled(true);

			if (recordingEnabled) {
				recorder.startRecording();
			}
		}
	}

	/**
	 * Plays an audio file
	 * 
	 * @param filename
	 *            The file name
	 * @param volume
	 *            Initial audio volume
	 * @param loop
	 *            loop the file
	 * @param enableVisualizer
	 *            Enable visualizer so that the user level is picked up.
	 * @param seekTo
	 *            skip to millisconds
	 */
	public synchronized void playFile(String filename, float volume,
			boolean loop, final boolean enableVisualizer, final int seekTo) {

		// Cache the data source
		dataSource = filename;

		// If the MediaPlayer and Visualizer exist, just reset the MediaPlayer
		// and start it.
		if (mediaPlayer != null && visualizer != null) {

			// Reset returns the player to the idle state, the only state in which setDataSource is
			// allowed again.
			mediaPlayer.reset();

			try {

				mediaPlayer.setDataSource(filename);
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.setLooping(loop);
				// Synchronous here, so start below runs on a prepared player. A positive seekTo
				// is applied before start.
				mediaPlayer.prepare();
				if (seekTo > 0) {
					mediaPlayer.seekTo(seekTo);
				}

			} catch (IOException e) {
				AppLog.error(e);
				return;
			}

			// Capture follows the caller's flag on every call.
			visualizer.setEnabled(enableVisualizer);
			if (recordingEnabled) {
				recorder.startRecording();
			}

			AppUtils.applyEqualizer(mediaPlayer);

			mediaPlayer.start();

			// If the MediaPlayer and Visualizer don't exist, create them.
		} else {

			mediaPlayer = new MediaPlayer();
			visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
			if (recordingEnabled) {
				recorder.startRecording();
			}

			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

			Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
				public void onWaveFormDataCapture(Visualizer visualizer,
						byte[] bytes, int samplingRate) {
					updateWaveLevel(bytes);
				}

				public void onFftDataCapture(Visualizer visualizer,
						byte[] bytes, int samplingRate) {
					updateFftLevel(bytes);
				}
			};
			visualizer.setDataCaptureListener(listener,
					Visualizer.getMaxCaptureRate() / 2, false, true);

			try {

				mediaPlayer.setDataSource(filename);
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.setLooping(loop);

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {
								try {
									if (completionListener != null) {
										completionListener
												.onPlaybackCompleted();
									}
								} catch (IllegalStateException e) {
									AppLog.error(e);
								}
							}

						});

				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								try {
									// getDuration returns 0 until this runs.
									duration = mediaPlayer.getDuration();
									AppUtils.applyEqualizer(mediaPlayer);
									mediaPlayer.start();
									Application.getInstance().startTimer(
											"AudioPlayDuration");
									visualizer.setEnabled(enableVisualizer);

									// Zero or negative offsets leave playback at the beginning.
									if (seekTo > 0) {
										mediaPlayer.seekTo(seekTo);
									}
								} catch (Exception e) {
									AppLog.warn(e);
								}
							}
						});

				// Returns at once. Start, duration, the timer, the Visualizer and the seek all
				// happen in onPrepared.
				mediaPlayer.prepareAsync();

			} catch (Exception e) {
				AppLog.error(e);
			}
		}

	}

	/**
	 * Get current data source
	 * 
	 * @return
	 */
	public String getDataSource() {
		return dataSource;
	}

	/**
	 * Gets the audio clip's current position in milliseconds.
	 * 
	 * @return the position in milliseconds
	 */
	public int getCurrentPosition() {
		return this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition()
				: 0;
	}

	/**
	 * stops the player & disables the visualizer.
	 * 
	 */
	public void stop() {

		// Capture is stopped before the player is torn down.
		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}

		try {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				if (recordingEnabled) {
					recorder.release();
				}
			}
		} catch (Exception e) {
			AppLog.error(e);
		}
	}

	/**
	 * Pauses this AudioPlayer.
	 * 
	 */
	public void pause() {
		// Ignored unless playing, so pausing an idle or paused player does nothing.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			visualizer.setEnabled(false);
			if (recordingEnabled) {
				recorder.release();
			}
		}
	}

	/**
	 * Resumes this AudioPlayer.
	 * 
	 */
	public void resume() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {

			AppUtils.applyEqualizer(mediaPlayer);

			mediaPlayer.start();

			if (visualizer == null) {

				Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
						updateWaveLevel(bytes);
					}

					public void onFftDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
						updateFftLevel(bytes);
					}
				};

				visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				visualizer.setDataCaptureListener(listener,
						Visualizer.getMaxCaptureRate() / 2, false, true);

			}

			visualizer.setEnabled(true);

			if (recordingEnabled) {
				recorder.startRecording();
			}

		}
	}

	/**
	 * Seek to a position in the current file
	 * 
	 * @param seekTo
	 *            location in the file
	 */
	public void seekTo(int seekTo) {
		try {
			// Ignored unless the player is playing, so a paused player is not repositioned.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.seekTo(seekTo);
			}
		} catch (Exception e) {
			AppLog.error(e);
		}
	}

	/**
	 * Gets whether this AudioPlayer is playing.
	 * 
	 * @return whether this AudioPlayer is playing
	 */
	public boolean isPlaying() {
		// A player in an invalid state counts as not playing instead of throwing.
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				return true;
			}
		} catch (IllegalStateException e) {
		}
		return false;
	}

	/**
	 * Gets the current level measured.
	 * 
	 * @return The current level.
	 */
	public float getCurrentLevel() {
		return currentLevel;
	}

	/**
	 * Sets the listener for this AudioPlayer.
	 * 
	 * @param listener
	 *            listener for this AudioPlayer
	 */
	public void setListener(CompletionListener listener) {
		this.completionListener = listener;
	}

	/**
	 * Updates the wave volume level. This method is invoked by the
	 * OnDataCaptureListener.
	 * 
	 * @param bytes
	 *            captured bytes
	 */
	private void updateWaveLevel(byte[] bytes) {

		if (recordingEnabled) {
			currentLevel = computePcmLevel(recorder.getBuffer(),
					recorder.getBuffer().length);
		} else {
			currentLevel = computeByteLevel(bytes, bytes.length);
		}
	}

	/**
	 * Updates the FFT volume level. This method is invoked by the
	 * OnDataCaptureListener.
	 * 
	 * @param bytes
	 *            captured bytes
	 */
	private void updateFftLevel(byte[] bytes) {

		if (recordingEnabled) {
			currentLevel = computePcmLevel(recorder.getBuffer(),
					recorder.getBuffer().length);
		} else {
			currentLevel = computeByteLevel(bytes, bytes.length);
		}
	}

	/**
	 * Computes a level in [0, 1] from the peak square of the PCM samples,
	 * corrected for the device volume.
	 * 
	 * @param pcms
	 * @return
	 */
	private float computePcmLevel(short[] pcms, int length) {

		// If volume scale is uninitialized, compute it.
		if (volumeScale == -1) {
			// Queried once, from the music stream. After that only storeVolumeLevel changes the
			// scale.
			AudioManager audio = (AudioManager) Application.getInstance()
					.getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float currentVolume = audio
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeScale = currentVolume / maxVolume;
			// A muted stream would give 0 and a division by zero below. 0.01 instead multiplies
			// the level by 100.
			if (volumeScale <= 0) {
				volumeScale = 0.01f;
			}
		}

		// The peak square fits in an int: (-32768)^2 = 1073741824 is below Integer.MAX_VALUE.
		int square = 0;

		if (pcms != null) {
			for (int i = 0; i < pcms.length; i++) {
				int s = (int) pcms[i];
				s = s * s;
				if (s > square) {
					square = s;
				}
			}
		}

		// Math.log(0) is negative infinity, which the clamp turns into 0 on silence. Example: peak
		// 32767 gives a square of about 1.07e9, ln about 20.79, /9.688 = 2.146, minus 1.5 = 0.646.
		level = (float) Math.log(square) / logScale - 1.5f;
		// A lower device volume raises the level. At volumeScale 0.5 the 0.646 above becomes 1.29
		// and is clamped to 1.
		level = level / volumeScale;
		if (level < 0) {
			level = 0;
		} else if (level > 1) {
			level = 1;
		}

		return level;
	}

	/**
	 * Computes a level in [0, 1] from the peak square of the captured bytes.
	 * 
	 * @param pcms
	 * @return
	 */
	private float computeByteLevel(byte[] pcms, int length) {

		// Byte samples range from -128 to 127, so the peak square is at most 16384.
		int square = 0;

		if (pcms != null) {
			for (int i = 0; i < pcms.length; i++) {
				int s = (int) pcms[i];
				s = s * s;
				if (s > square) {
					square = s;
				}
			}
		}

		// Example: peak 64 gives 4096, ln about 8.318, /9.688 = 0.859, minus 0.3 = 0.559. The
		// maximum, 16384, gives about 0.70, so this level never reaches 1. All-zero input gives
		// log(0), which is clamped to 0.
		level = (float) Math.log(square) / logScale - 0.3f;
		if (level < 0) {
			level = 0;
		} else if (level > 1) {
			level = 1;
		}

		return level;
	}

	@Override
	public void handleNotification(String notification, Object... params) {
		// Every notification delivered here is treated as a volume change. The first parameter
		// must be a Float or the cast fails.
		if (params != null && params.length > 0) {
			Object o = params[0];
			storeVolumeLevel((Float) o);
		}
	}

	/**
	 * Stores the device volume level.
	 * 
	 * @param volume
	 */
	private void storeVolumeLevel(float volume) {
		volumeScale = volume;
		// Same floor as the lazy query, so computePcmLevel never divides by zero or a negative.
		if (volumeScale <= 0) {
			volumeScale = 0.01f;
		}
	}

	@Override
	protected void finalize() {
		// Undoes the constructor's registration when the object is collected.
		NotificationCenter.getInstance().removeObserver(
				"VolumeLevelChanged", this);
	}

	/**
	 * AudioPlayer Listener interface.
	 */
	public interface CompletionListener {
		public void onPlaybackCompleted();
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

}
