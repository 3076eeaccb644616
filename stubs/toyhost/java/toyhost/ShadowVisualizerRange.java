/*
 * The toy's audio hardware, for the pack sounds: Robolectric's Visualizer has no capture range or
 * rate (its static natives answer null and 0), which AudioPlayer sizes its capture by. This
 * shadow answers what a device's audio effects answer. src/test/resources/robolectric.properties
 * gives it to every Robolectric test, so all keep one sandbox configuration.
 */
package toyhost;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowVisualizerRange extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
