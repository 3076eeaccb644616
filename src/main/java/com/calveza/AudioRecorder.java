/*
 * Captures 16 kHz 16-bit PCM on a dedicated thread and hands it out as direct ByteBuffers. run
 * creates the AudioRecord once, reads frames while recording is set, then stops the device and
 * waits on stateLock for startRecording or requestStop. Each frame goes to the static pending
 * queue, which getBuffer drains up to eight frames at a time. While capture is enabled each frame
 * also goes to recordedBuffers, which drainRecordedAudio joins into one buffer. stopRecording
 * blocks on recordLock until run has stopped the device.
 */
package com.calveza;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Process;

import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.calveza.cobalt.SpeechRecognizer;
import com.quavito.WebRtcWrapper;

import java.nio.ByteBuffer;
import java.util.Vector;

public class AudioRecorder implements Runnable {

    private static final int bytesPerSample = 2;
    private static final int audioSource = Build.VERSION.SDK_INT >= 7 ? 6 : 0;   // MediaRecorder.AudioSource.VOICE_RECOGNITION

    /**
     * Static, so shared by every instance; producers and consumers lock on the instance and signal
     * with its wait and notify.
     */
    private static Vector<ByteBuffer> pendingBuffers = new Vector<ByteBuffer>();
    private static Vector<ByteBuffer> recordedBuffers = new Vector<>();

    private static final Object stateLock = new Object();
    private static boolean recordedAudioEnabled = false;

    AudioRecord audioRecord = null;
    /**
     * Frame length in samples. Each read fills 1280 * 2 = 2560 bytes of 16-bit PCM. The same 1280
     * is passed to AudioRecord as its buffer size in bytes, raised to the device minimum if larger.
     */
    private int frameSize = 1280;

    private volatile boolean recording = false;
    private final Object recordLock = new Object();
    private boolean done = false;

    public AudioRecorder() {
    }

    /**
     * Returns the number of audio buffers available in the queue.
     *
     * @return number of available queued buffers
     */

    synchronized public int getSize() {
        return pendingBuffers.size();
    }

    /**
     * Sums the capacities of all recorded frames, allocates one direct buffer and copies the
     * frames in order, e.g. 50 frames of 2560 bytes give 128000 bytes. On new revisions the return
     * of processStereoAec replaces it. Any exception yields null. The list is kept, so a repeat
     * call returns the same audio plus later frames.
     */
    synchronized public static ByteBuffer drainRecordedAudio() {

        synchronized (stateLock) {
            ByteBuffer result = null;
            try {
                int count, size;
                int recordedSize = recordedBuffers.size();
                for (count = 0, size = 0; count < recordedSize; count++) {
                    size += recordedBuffers.elementAt(count).capacity();
                }
                result = ByteBuffer.allocateDirect(size);

                for (int i = 0; i < recordedSize; i++) {
                    // A duplicate covering the whole capacity is copied, so these ByteBuffer objects,
                    // the same ones held in the pending queue, keep their position and limit.
                    result.put((ByteBuffer) recordedBuffers.elementAt(i).duplicate().clear());
                }
                if (AppUtils.isNewRevision()) {
                    result = SpeechRecognizer.processStereoAec(result, null, null, null);
                }
            }
            catch (Exception ex) {
                AppLog.warn(ex);
                result = null;
            }

            return result;
        }
    }

    /**
     * Blocks until enqueueBuffer notifies, then joins at most eight head frames in arrival order,
     * e.g. eight 2560-byte frames make 20480 bytes. put copies from each frame's position, which
     * read leaves at zero.
     */
    synchronized public ByteBuffer getBuffer() throws InterruptedException {
        ByteBuffer currentBuffer;
        while (pendingBuffers.size() == 0) {
            wait();
        }
        try {
            int count, size;
            int available = Math.min(pendingBuffers.size(), 8);
            for (count = 0, size = 0; count < available; count++) {
                size += pendingBuffers.elementAt(count).capacity();
            }
            currentBuffer = ByteBuffer.allocateDirect(size);

            for (int i = 0; i < available; i++) {
                currentBuffer.put(pendingBuffers.firstElement());
                pendingBuffers.removeElementAt(0);
            }
        }
        catch (Exception ex) {
            AppLog.warn(ex);
            currentBuffer = null;
        }
        return currentBuffer;
    }

    synchronized private void enqueueBuffer(ByteBuffer buffer, int size) {
        if (pendingBuffers.size() > 0) {
            // A non-empty queue on arrival means the consumer is at least a frame behind; the
            // logged count includes the new frame.
            AppLog.warn("SpeechRecord - processing is not REAL TIME: buffer size = %d", pendingBuffers.size() + 1);
        }
        pendingBuffers.addElement(buffer);
        if (AudioRecorder.recordedAudioEnabled) {
            recordedBuffers.addElement(buffer);
        }
        notify();
    }

    /**
     * Copies the full capacity from the current position, so the position must be zero. It then
     * passes the array to noiseSuppressionByBytes and returns a heap buffer over that array.
     */
    private ByteBuffer suppressNoise(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.capacity()];
        int offset = 0;
        int len = bytes.length;
        buffer.get(bytes, offset, len);
        WebRtcWrapper.noiseSuppressionByBytes(bytes);
        ByteBuffer result = ByteBuffer.wrap(bytes);
        return result;
    }

    public void logSupportedSampleRates() {
        String msg;
        int rates[] = {8000, 11025, 16000, 22050, 32000, 44100};

        for (int rate : rates) {

            int bufSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufSize > 0) {
                msg = "** sample rate = " + rate + ", min buffer = " + bufSize;
                AppLog.error(msg);
            }
        }
    }

    /**
     * Utility method to initiate an AudioRecord object for capturing the user's speech.
     */
    private boolean initAudioRecord() {
        boolean isReady = true;
        if (audioRecord == null) {

            try {
                // 16 kHz 16-bit PCM. Stereo on new revisions doubles the bytes per frame. A failed
                // construction or initialisation leaves audioRecord null and makes run return.
                int channelConfig = AppUtils.isNewRevision() ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
                int bufferSize = Math.max(frameSize, AudioRecord.getMinBufferSize(16000, channelConfig, AudioFormat.ENCODING_PCM_16BIT));
                audioRecord = new AudioRecord(audioSource, 16000, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // An uninitialised record is released before the throw so its native resources are
                // freed when the reference is dropped.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    throw new IllegalStateException("AudioRecord not initialized");
                }
                isReady = true;
            } catch (IllegalStateException | IllegalArgumentException e) {
                audioRecord = null;
                AppLog.debug("Audio init failed");
                AppLog.error(e);
                isReady = false;
            }
        }

        return isReady;
    }

    /**
     * Thread body; exits, releasing the device, once done is set or initialisation fails. On a
     * first pass before startRecording, the device is started and stopped at once, then the thread
     * waits.
     */
    public void run() {
        // Try to raise the thread priority.
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        } catch (Exception e) {
            AppLog.warn(e);
        }


        while (!this.done && initAudioRecord()) {
            audioRecord.startRecording();
            while (recording) {
                // A fresh buffer each frame, because queued frames are handed to consumers and the
                // next read must not overwrite them.
                ByteBuffer buffer = ByteBuffer.allocateDirect(frameSize * bytesPerSample);
                int size = audioRecord.read(buffer, frameSize * bytesPerSample);
                // Every error code clears recording and leaves the inner loop, so run stops the
                // device and waits as on a normal stop; a zero-byte read is retried.
                if (size == AudioRecord.ERROR_INVALID_OPERATION) {
                    AppLog.error("SpeechRecord: read() returned AudioRecord.ERROR_INVALID_OPERATION");
                    this.recording = false;
                    break;
                } else if (size == AudioRecord.ERROR_BAD_VALUE) {
                    AppLog.error("SpeechRecord: read() returned AudioRecord.ERROR_BAD_VALUE");
                    this.recording = false;
                    break;
                } else if (size < 0) {
                    AppLog.error("SpeechRecord: read() returned error " + size);
                    this.recording = false;
                    break;
                } else if (size > 0) {
                    enqueueBuffer(buffer, size / bytesPerSample);
                }
            }

            audioRecord.stop();
            // Wakes stopRecording only after the device has stopped, so its caller returns once
            // capture has halted.
            synchronized (recordLock) {
                recordLock.notifyAll();
            }

            synchronized (stateLock) {
                try {
                    // The loop absorbs spurious wakeups; startRecording and requestStop change the
                    // flags under stateLock before notifying.
                    while (!recording && !done) {
                        stateLock.wait();
                    }
                }
                catch (InterruptedException ex) {
                    AppLog.error(ex);

                }
            }
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Clears both lists so a session starts empty, then wakes run waiting on stateLock.
     */
    public void startRecording() {
        synchronized (stateLock) {
            pendingBuffers.clear();
            recordedBuffers.clear();
            recording = true;
            stateLock.notify();
        }
    }

    public void stopRecording() {
        synchronized (recordLock) {
            // Acts only while recording: clears the flag, drops unconsumed frames and waits for
            // the notifyAll from run on recordLock.
            if (this.recording) {
                this.recording = false;
                pendingBuffers.clear();
                try {
                    recordLock.wait();
                } catch (InterruptedException e) {
                    AppLog.error(e);
                }
            }
        }
    }

    public boolean isRecording() {
        synchronized (stateLock) {
            return recording;
        }
    }

    /**
     * The inner recording loop ignores done, so a recording thread exits only after recording
     * ends; a waiting thread wakes and exits.
     */
    synchronized public void requestStop() {
        synchronized (stateLock) {
            this.done = true;
            stateLock.notifyAll();
        }
    }

    /**
     * Enabling empties recordedBuffers so it collects from now on; disabling keeps it for
     * drainRecordedAudio.
     */
    public static void setRecordedAudioEnabled(boolean state) {
        recordedAudioEnabled = state;
        if (recordedAudioEnabled) {
            recordedBuffers.clear();
        }
    }
}
