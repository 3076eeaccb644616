/*
 * The phone's speaker (and the toy host's) under Robolectric: its MediaPlayer shadow, with one
 * post of a playback event pending at a time. Robolectric's own posts the next event twice each
 * time a looping sound starts over (once from the restart, once after it), so the pending events
 * of a loop double each round until the looper drowns in them.
 * src/test/resources/robolectric.properties gives it to every Robolectric test.
 */
package start;

import android.media.MediaPlayer;
import android.os.Handler;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowSpeaker extends ShadowMediaPlayer {

    private static final int MEDIA_EVENT = 1;

    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        Handler handler = ReflectionHelpers.getField(this, "handler");
        if (!handler.hasMessages(MEDIA_EVENT, event)) {
            super.postEventDelayed(event, delay);
        }
    }
}
