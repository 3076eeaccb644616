/*
 * Records 16 kHz mono 16-bit microphone audio into one short array that a background thread keeps
 * overwriting, so getBuffer always hands back that same array holding the latest read.
 * startRecording creates the AudioRecord on first use, or joins the old read thread and stops the
 * recorder before restarting it. release joins the thread and then frees the recorder.
 */
package com.draletix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.draletix.util.AppLog;

public class AudioRecorder {

	private Thread readThread;

	private AudioRecord audioRecord;

	private int bufferSize;

	private short[] buffer;

	private volatile boolean stopRequested = false;

	/**
	 * Turns ON the audio recorder
	 * 
	 */
	public void startRecording() {
		if (audioRecord == null) {
			init();
			// init logs the error and leaves audioRecord null if construction throws, so recording
			// is quietly skipped.
			if (audioRecord == null) {
				return;
			}
		} else {
			// The old read thread is joined first so that only one thread reads into the buffer.
			awaitReadThread();
			audioRecord.stop();
		}
		audioRecord.startRecording();
		startReadThread();
	}

	/**
	 * Turns OFF the audio recorder
	 * 
	 */
	public void release() {
		awaitReadThread();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void init() {

		try {
			bufferSize = AudioRecord.getMinBufferSize(16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			buffer = new short[bufferSize];

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		} catch (Exception e) {
			AppLog.error(e);
		}
	}

	private void startReadThread() {
		stopRequested = false;
		readThread = new Thread() {

			public void run() {
				while (!stopRequested) {
					if (audioRecord == null) {
						return;
					}
					audioRecord.read(buffer, 0, bufferSize);
				}
			}
		};
		readThread.start();
	}

	private void requestStop() {
		stopRequested = true;
	}

	private void awaitReadThread() {
		requestStop();
		if (readThread == null) {
			return;
		}
		// An interrupt during join is recorded and raised again once the thread has ended, so the
		// wait still completes and the caller still sees the interrupt.
		boolean interrupted = false;
		while (readThread.isAlive()) {
			try {
				readThread.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		readThread = null;
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public short[] getBuffer() {
		return buffer;
	}

}
