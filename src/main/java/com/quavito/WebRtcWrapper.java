/*
 * Wraps a native AECM echo-control instance and a separate static native noise suppressor, plus
 * helpers for 16-bit little-endian PCM files. getInstance creates the shared instance and runs
 * initAec, which sets up an AECM handle for 16000 Hz; bufferFarend and aecmProcess forward to that
 * handle only while it is initialized. Every processing loop works in 320-byte frames turned into
 * 160 shorts, buffering the far-end reference before the nearend frame is processed. trainAec, the
 * file methods and reset drive that pipeline over bundled assets or files in app external storage.
 */
package com.quavito;

import com.draletix.android.Application;
import com.draletix.util.AppLog;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class WebRtcWrapper {

    public static final short MODE_QUIET = 3;
    public static final short MODE_SPEAKER = 4;
    public static final short MODE_HEADSET = 1;
    public static final short MODE_NONE = 0;

    public static final short MODE_LOW = 1;
    public static final short MODE_HIGH = 2;

    private static WebRtcWrapper instance = null;

    /**
     * Static, so it is shared by all instances and not cleared by close; trainAec sets it and
     * reset clears it.
     */
    public static boolean trained = false;

    /**
     * -1 means no native instance; close restores it after freeing.
     */
    private int aecmHandle = -1;

    private boolean initialized = false;

    public static WebRtcWrapper getInstance() {
        if (instance == null) {
            instance = new WebRtcWrapper();
            instance.initAec();
        }
        return instance;
    }

    /**
     * An existing handle is freed first so re-initializing does not stack native instances; the
     * new one is set for 16000 Hz with echo mode MODE_NONE and enable 1.
     */
    public void initAec() {
        Application.getInstance().startTimer("initAEC");
        if (initialized) {
            close();
        }

        aecmHandle = nativeCreateAecmInstance();
        nativeInitializeAecmInstance(aecmHandle, 16000);
        nativeSetConfig(aecmHandle, MODE_NONE, (short) 1);
        initialized = true;

        AppLog.error("** initAEC = %d ms", Application.getInstance().stopTimer("initAEC"));
    }

    /**
     * Without an initialized handle only the timer runs. Otherwise two bundled assets are read in
     * lockstep 320-byte frames: the channel-one asset feeds the far-end reference and the
     * channel-two asset is the processed input, and the loop ends when channel two runs out.
     */
    public void trainAec() {
        Application.getInstance().startTimer("trainAEC");
        if (initialized) {
            InputStream in_far = null;
            InputStream in_near = null;
            try {
                in_far = Application.getInstance().getApplicationContext().getAssets()
                        .open("embedded_content/content/default" + File.separator + "aec-channel-one.pcm");
                in_near = Application.getInstance().getApplicationContext().getAssets()
                        .open("embedded_content/content/default" + File.separator + "aec-channel-two.pcm");

                byte[] farbuff = new byte[320];
                byte[] nearbuff = new byte[320];
                // 320 bytes are 160 16-bit samples, 10 ms of audio at the 16000 Hz set in initAec.
                while (in_near.read(farbuff, 0, farbuff.length) != -1) {
                    in_far.read(nearbuff, 0, nearbuff.length);

                    //convert bytes to shorts
                    short[] bufferFar = new short[160];
                    ByteBuffer.wrap(nearbuff).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(bufferFar);

                    //process new data
                    short[] input = new short[160];
                    short[] output = new short[160];
                    ByteBuffer.wrap(farbuff).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(input);
                    bufferFarend(bufferFar, bufferFar.length);
                    aecmProcess(input, null, output, (short) output.length, (short) 0);

                    //and back to bytes
                    byte[] raw = new byte[320];
                    ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(output);
                }

                // Reached only if the whole loop finishes without an exception.
                trained = true;
            } catch (Exception ex) {
                AppLog.warn(ex);
            } finally {
                closeQuietly(in_far);
                closeQuietly(in_near);
            }
        }
        AppLog.error("** trainAEC = %d ms", Application.getInstance().stopTimer("trainAEC"));
    }

    /**
     * Before initAec or after close this logs and returns without calling native code.
     */
    public void bufferFarend(short[] farend, int samplesCount) {
        if (!initialized) {
            AppLog.info("WebRTC: Not initialized");
            return;
        }
        nativeBufferFarend(aecmHandle, farend, samplesCount);
    }

    /**
     * Callers here pass 160 as framesCount, null for nearendHigh and 0 for skewMsec.
     */
    public void aecmProcess(short[] nearend, short[] nearendHigh, short[] out, short framesCount, short skewMsec) {
        if (!initialized) {
            AppLog.info("WebRTC: Not initialized");
            return;
        }
        nativeAecmProcess(aecmHandle, nearend, nearendHigh, out, framesCount, skewMsec);
    }

    /**
     * A second call finds initialized false and does nothing.
     */
    public void close() {
        if (initialized) {
            nativeFreeAecmInstance(aecmHandle);
            aecmHandle = -1;
            initialized = false;
        }
    }

    /**
     * Uses the static noise suppressor rather than the AECM handle: noisy.wav from app external
     * files is read whole with no bytes skipped, passed to noiseSuppressionByBytes after init for
     * 16000 Hz and 2 channels, and the same array is then written to final.pcm.
     */
    public void denoiseFile() {
        try {
            String basePath = Application.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator;
            byte[] data = WebRtcWrapper.readFileBytes(basePath + "noisy.wav");
            WebRtcWrapper.init(16000, 2);
            WebRtcWrapper.noiseSuppressionByBytes(data);
            ByteBuffer bytBuf = ByteBuffer.wrap(data);
            FileChannel fChan = new FileOutputStream(basePath + "final.pcm").getChannel();
            fChan.write(bytBuf);
            fChan.close();
            WebRtcWrapper.release();
        } catch (Exception ex) {
            AppLog.debug(ex);
        }
    }

    /**
     * Fields, so they outlive each call: wavIndex is reset inside processGabFiles but pcmIndex
     * keeps rising, naming outputs final-1.pcm, final-2.pcm and so on.
     */
    int wavIndex = 1;
    int pcmIndex = 1;
    //processes a pair of test recordings
    public void processGabFiles() {

        AppLog.info("** START **");
        FileInputStream in_near = null;
        FileInputStream in_far = null;
        FileOutputStream out = null;

        try {
            String basePath = Application.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator;

            String wavName, pcmName;
            wavIndex = 1;
            for (int t=0; t<1; t++) {

                pcmName = "/final-" + pcmIndex++ + ".pcm";
                wavName = "/gab-" + wavIndex++ + ".wav";
                String primName = "/gab-" + wavIndex++ + ".wav";

                in_near = new FileInputStream(new File(basePath + primName));
                in_far = new FileInputStream(new File(basePath + wavName));
                out = new FileOutputStream(new File(basePath + pcmName));

                byte[] farbuff = new byte[320];
                byte[] nearbuff = new byte[320];
                // Runs until gab-2 is exhausted; every byte of both files is treated as sample
                // data.
                while (in_near.read(farbuff, 0, farbuff.length) != -1) {
                    in_far.read(nearbuff, 0, nearbuff.length);

                    //convert bytes to shorts
                    short[] bufferFar = new short[160];
                    ByteBuffer.wrap(nearbuff).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(bufferFar);

                    //process new data
                    short[] input = new short[160];
                    short[] output = new short[160];
                    ByteBuffer.wrap(farbuff).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(input);
                    bufferFarend(bufferFar, bufferFar.length);
                    aecmProcess(input, null, output, (short) output.length, (short) 0);

                    //and back to bytes
                    byte[] raw = new byte[320];
                    ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(output);
                    // Each output frame is 160 samples written back as 320 little-endian bytes.
                    out.write(raw);
                }
                // These streams are closed again in finally, where closeQuietly ignores any error.
                out.close();
                in_near.close();
                in_far.close();
            }
        } catch (Exception ex) {
            AppLog.debug(ex);
        } finally {
            closeQuietly(out);
            closeQuietly(in_near);
            closeQuietly(in_far);
        }
        AppLog.info("** DONE **");
    }

    /**
     * Reads test.pcm as interleaved 16-bit stereo, splits it into left and right byte arrays, then
     * runs aecmProcess frame by frame and writes the processed left channel to toomuch.pcm.
     */
    public void processInterleavedStereo() {

        AppLog.info("** START **");

        try {
            String basePath = Application.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator;

            FileOutputStream out = new FileOutputStream(new File(basePath + "toomuch.pcm"));

            byte[] data = WebRtcWrapper.readFileBytes(basePath + "test.pcm");

            byte[] nearChannel = new byte[data.length / 2];
            byte[] farChannel = new byte[data.length / 2];

            //Interleaved pattern in bytes

            //byte 0 - LSB [LEFT]
            //byte 1 - MSB [LEFT]
            //byte 2 - LSB [RIGHT]
            //byte 3 - MSB [RIGHT]
            //byte 4 - LSB [LEFT]
            //byte 5 - MSB [LEFT]
            //byte 6 - LSB [RIGHT]
            //byte 7 - MSB [RIGHT]

            for (int t=0; t<data.length / 2; t+=2) {
                // t steps through output byte positions two at a time and reads four input bytes
                // at 2t; an 8-byte input gives t = 0 and 2, covering bytes 0 to 7, while a 10-byte
                // input breaks at t = 4 because byte 11 is past the end.
                if (t*2+3 >= data.length) {
                    AppLog.info("** byte to stereo overflow - index = " + (t*2+3) + ", length = " + data.length);
                    break;
                }
                //near channel is left
                nearChannel[t] = data[t*2];
                nearChannel[t+1] = data[t*2+1];

                //far channel is right
                farChannel[t] = data[t*2 +2];
                farChannel[t+1] = data[t*2 +3];
            }

            int frameSize = 320;
            // copyOfRange pads past the end with zeros, so with 1000 bytes per channel the frames
            // start at 0, 320, 640 and 960 and the last carries 40 real bytes plus 280 zeros.
            for (int t=0; t<nearChannel.length; t+=frameSize) {

                byte[] far = Arrays.copyOfRange(farChannel, t, t + frameSize);
                byte[] near = Arrays.copyOfRange(nearChannel, t, t + frameSize);

                //convert bytes to shorts
                short[] bufferFar = new short[frameSize / 2];
                ByteBuffer.wrap(far).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(bufferFar);

                //process new data
                short[] input = new short[frameSize / 2];
                short[] output = new short[frameSize / 2];
                ByteBuffer.wrap(near).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(input);
                // Here the right channel is the far-end reference and the left channel is the
                // signal that gets processed.
                bufferFarend(bufferFar, bufferFar.length);
                aecmProcess(input, null, output, (short) output.length, (short) 0);

                //and back to bytes
                byte[] raw = new byte[frameSize];
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(output);
                out.write(raw);
            }

            out.close();
        } catch (Exception ex) {
            AppLog.debug(ex);
        }
        AppLog.info("** DONE **");
    }

    /**
     * Same deinterleave as processInterleavedStereo, but the left and right bytes go unprocessed
     * to test-left.pcm and test-right.pcm.
     */
    public static void splitChannels() {
        try {
            String basePath = Application.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator;

            byte[] data = WebRtcWrapper.readFileBytes(basePath + "test.pcm");

            byte[] leftChannel = new byte[data.length / 2];
            byte[] rightChannel = new byte[data.length / 2];

            //Interleaved pattern in bytes

            //byte 0 - LSB [LEFT]
            //byte 1 - MSB [LEFT]
            //byte 2 - LSB [RIGHT]
            //byte 3 - MSB [RIGHT]
            //byte 4 - LSB [LEFT]
            //byte 5 - MSB [LEFT]
            //byte 6 - LSB [RIGHT]
            //byte 7 - MSB [RIGHT]

            for (int t=0; t<data.length / 2; t+=2) {
                if (t*2+3 >= data.length) {
                    AppLog.info("** overflow - index = " + (t*2+3) + ", length = " + data.length);
                    break;
                }
                //left
                leftChannel[t] = data[t*2];
                leftChannel[t+1] = data[t*2+1];

                //right
                rightChannel[t] = data[t*2 +2];
                rightChannel[t+1] = data[t*2 +3];
            }

            FileOutputStream out = new FileOutputStream(new File(basePath + "test-left.pcm"));
            FileOutputStream out2 = new FileOutputStream(new File(basePath + "test-right.pcm"));
            out.write(leftChannel);
            out2.write(rightChannel);
            out.close();
            out2.close();
        } catch (Exception ex) {
            AppLog.debug(ex);
        }
    }

    /**
     * Static native noise-suppression calls that take no AECM handle; denoiseFile calls init
     * before noiseSuppressionByBytes and release afterwards, and reset also calls release.
     */
    public static native void init(int sampleRate, int channelCount);
    public static native void release();
    public static native void noiseSuppressionByBytes(byte[] nearInputBuffer);

    /**
     * Every AECM call takes the handle from nativeCreateAecmInstance and is reached only through
     * the instance methods above.
     */
    private static native int nativeCreateAecmInstance();
    private static native int nativeBufferFarend(int handle, short[] buffer_far_f, int samples);
    private static native int nativeAecmProcess(int handle, short[] buffer_near_org, short[] buffer_near_nul, short[] buffer_out, short frames, short ms_delay);
    private static native int nativeInitializeAecmInstance(int handle, int sample_rate);
    private static native int nativeSetConfig(int handle, short echo_mode, short enable);
    private static native int nativeFreeAecmInstance(int handle);

    /**
     * Sizes the array from File.length, where a missing file gives 0, and fills it with one read
     * call; on failure the exception is logged and the array is returned as it stands.
     */
    public static byte[] readFileBytes(String filePath) {
        File originalFile = new File(filePath);
        byte[] bytes = new byte[(int) originalFile.length()];
        try {
            BufferedInputStream bs = new BufferedInputStream(new FileInputStream(originalFile));
            bs.read(bytes, 0, bytes.length);
            bs.close();
        } catch (Exception ex) {
            AppLog.warn(ex);
        }
        return bytes;
    }

    /**
     * Treats the input as 16-bit little-endian samples and needs an even length, since the last
     * pair reads in[t+1]. Each sample is rebuilt from its two bytes, multiplied by gain and cast
     * back to short: bytes 0x10 0x00 (16) with gain 2.0 give 0x20 0x00 (32).
     */
    public static byte[] applyGain(byte[] in, float gain) {
        byte[] out = new byte[in.length];

        for (int t=0; t<out.length; t+=2) {
            short b1 = in[t];
            // Masking undoes sign extension, so byte 0xFF becomes 255, not -1, before the bytes
            // are combined.
            b1 &= 0xff;
            short b2 = in[t+1];
            b2 &= 0xff;
            b2 = (short)(b2 << 8);
            b2 = (short)(b2 | b1);
            b2 = (short)(b2 * gain);
            out[t] = (byte)b2;
            out[t+1] = (byte)(b2 >> 8);
        }

        return out;
    }

    public boolean isTrained() {
        return trained;
    }

    /**
     * Close errors are ignored so cleanup in finally blocks cannot replace the outcome of the main
     * work.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears trained first, releases the static noise suppressor, frees and recreates the AECM
     * handle, then trains again, so trained ends true only if that training pass completes.
     */
    public void reset() {
        trained = false;
        release();
        close();
        initAec();
        trainAec();
    }
}
