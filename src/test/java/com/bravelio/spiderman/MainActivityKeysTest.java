package com.bravelio.spiderman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.draletix.mobile.ui.v3.views.TurnOnToyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

/**
 * Back on the root screen asks to quit (NO stays); the volume keys change the
 * music volume.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityKeysTest {

    @Test
    public void backOnTheRootScreenAsksToQuitAndVolumeKeysChangeTheMusicVolume() throws Exception {
        AudioManager audio = (AudioManager) Phone.launch().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 20000));

        Phone.back();
        assertNotNull(Phone.find("Are you sure you want to quit?"));
        assertNotNull(Phone.find("YES"));
        Phone.tap("NO");
        assertNull(Phone.find("Are you sure you want to quit?"));
        assertTrue(Phone.screen() instanceof TurnOnToyView);

        // Starting from half the maximum leaves room for the steps up and down without reaching
        // either limit.
        int volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        Phone.key("VOLUME_UP");
        Phone.key("VOLUME_UP");
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Phone.key("VOLUME_DOWN");
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
