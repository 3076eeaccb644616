/*
 * Plays a file of raw 16-bit little-endian mono PCM at 16 kHz through a streaming AudioTrack. The
 * constructor loads every sample into memory. startPlayback runs play on a new thread, which
 * writes the samples to the track in chunks while the volatile playing flag stays set. The track
 * reports progress about 30 times a second, and completion at a marker equal to the sample count,
 * through the PlaybackListener. stopPlayback clears the flag and joins the thread, after which
 * startPlayback replays from the first sample.
 */
package com.calveza;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.draletix.util.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioFilePlayer {

    /**
     * Read cursor for the play loop; play rewinds it so each run starts at sample zero.
     */
    private ShortBuffer samples;
    private int sampleCount;
    private volatile boolean playing;
    /**
     * Stays set after a run ends by itself, so isPlaying stays true and startPlayback does nothing
     * until stopPlayback clears it.
     */
    private Thread playbackThread;
    private PlaybackListener listener;
    static final int SAMPLE_RATE = 16000;

    /**
     * Callbacks come from the track's position listener; since the playback thread has no Looper,
     * Android delivers them on the main thread.
     */
    public interface PlaybackListener {
        /**
         * Called when the playback process is in progress.
         * @param progress The milliseconds played so far.
         */
        void onProgress(int progress);

        void onCompletion();
    }

    public AudioFilePlayer(String filename, PlaybackListener listener) {
        short[] shortSamples = loadSamples(filename);
        this.samples = ShortBuffer.wrap(shortSamples);
        sampleCount = shortSamples.length;
        this.listener = listener;
    }

    /**
     * Reads the file in one read call and views the bytes as little-endian shorts, dropping an odd
     * trailing byte: 32001 bytes give 16000 samples. A failed open or read is only logged, leaving
     * zeros.
     */
    private short[] loadSamples(String filename) {

        File file = new File(filename);
        byte[] buffer = new byte[(int)(file.length())];
        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filename));
            inputStream.read(buffer, 0, buffer.length);
            inputStream.close();
        }
        catch (Exception ex) {
            AppLog.warn(ex);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // The order is set before asShortBuffer because the view takes the order at creation;
        // big-endian would swap each sample's bytes.
        ShortBuffer shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] shortSamples = new short[shortBuffer.limit()];
        shortBuffer.get(shortSamples);

        return shortSamples;
    }

    public boolean isPlaying() {
        return playbackThread != null;
    }

    public void startPlayback() {
        if (playbackThread == null) {
            this.playing = true;
            playbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AudioFilePlayer.this.play();
                }
            });
            playbackThread.start();
        }
    }

    /**
     * Clears the flag and waits for the play loop, which sees it between writes and then releases the track.
     */
    public void stopPlayback() {
        if (playbackThread != null) {
            this.playing = false;
            try {
                playbackThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            playbackThread = null;
        }
    }

    private void play() {

        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize counts bytes; on an error the fallback of 32000 bytes is one second of
        // 16 kHz mono 16-bit audio.
        if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            bufferSize = SAMPLE_RATE * 2;
        }

        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

            @Override
            public void onPeriodicNotification (AudioTrack track) {
                // Called on the listener to notify it that the previously set position period has been reached during playback.
                if (listener != null && track.getPlayState() == track.PLAYSTATE_PLAYING) {
                    // The head counts frames; widening to long avoids overflow in the multiply,
                    // e.g. 8000 * 1000 / 16000 = 500 ms.
                    int progress = (int) ((long) track.getPlaybackHeadPosition() * 1000/SAMPLE_RATE);
                    listener.onProgress(progress);
                }
            }

            @Override
            public void onMarkerReached (AudioTrack track) {
                // Called on the listener to notify it that the previously set marker position has been reached by the playback head
                AppLog.error("** Audio file end reached");
                // Releases a run that plays through; a stopped run is released at the end of play
                // instead.
                track.release();
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
        int numPlaysPerSec = 30;
        audioTrack.setPositionNotificationPeriod(SAMPLE_RATE/numPlaysPerSec);
        audioTrack.setNotificationMarkerPosition(sampleCount);
        audioTrack.play();
        AppLog.error("** Audio streaming started");

        short[] buffer = new short [bufferSize];
        this.samples.rewind();
        int limit = sampleCount;
        int totalWritten = 0;

        // Checked before each blocking write, so a stop takes effect after at most one more chunk.
        while(samples.position() < limit && playing) {
            // The last chunk is partial, e.g. 40000 samples in 1280-short chunks leave 40000 - 31
            // * 1280 = 320.
            int numSamplesLeft = limit - samples.position();
            int samplesToWrite;
            if (numSamplesLeft >= buffer.length) {
                samples.get(buffer);
                samplesToWrite = buffer.length;
            }
            else {
                for(int i = numSamplesLeft; i < buffer.length; i++) {
                    buffer[i] = 0;
                }
                samples.get(buffer, 0, numSamplesLeft);
                samplesToWrite = numSamplesLeft;
            }
            totalWritten += samplesToWrite;
            audioTrack.write(buffer, 0, samplesToWrite);
        }
        // A complete run is not released here because written audio is still playing;
        // onMarkerReached releases it once the head reaches the end.
        if (! playing) {
            audioTrack.release();
        }
        AppLog.error("** Audio streaming finished. Samples written: " + totalWritten);
    }
}
