/*
 * Takes a paired toy through Wi-Fi setup to START, then checks the intro screen. The looping setup
 * music must be released, and the volume slider's value must be stored and sent to the toy. Each
 * press of the toy's button moves the pager one page on, until the last page leads to the
 * dashboard.
 */
package com.draletix.mobile.ui.v4.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;

import com.draletix.Preferences;
import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.audio.SoundManager;
import com.draletix.mobile.ui.v3.views.DashboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import start.Phone;
import toy.ToyStandIn;

/**
 * After START the intro's pages follow the toy's first-run intro (its button
 * pressed), the volume slider sets the toy's volume, and the last page goes on to the dashboard.
 * The setup music, looping since the toy was found, stops with the intro.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroViewTest {

    @Test
    public void followsTheToysIntroAndSetsItsVolume() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001").network("Home", "secret12", 4, true);
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);
        Phone.joinNetwork(toy.networks.get("Home"));
        Phone.tap("NEXT");
        assertTrue(Phone.runUntil(() -> Phone.find("PICK YOUR POWER") != null, 10000));
        Phone.tap("NEXT");
        assertTrue(Phone.runUntil(() -> Phone.find("START") != null, 10000));
        // SoundManager's player is a private field, so it is read by reflection; after START the
        // field must become null, not merely paused.
        MediaPlayer music = ReflectionHelpers.getField(SoundManager.getInstance(), "mediaPlayer");
        assertTrue(music.isPlaying() && music.isLooping());
        Phone.tap("START");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof IntroView, 5000));
        assertTrue(Phone.runUntil(() -> ReflectionHelpers.getField(SoundManager.getInstance(), "mediaPlayer") == null, 5000));
        ViewPager pages = (ViewPager) Phone.find("tipsPager");
        assertEquals(0, pages.getCurrentItem());

        SeekBar volume = (SeekBar) Phone.find("volumeSeekbar");
        assertEquals(50, volume.getProgress());
        // Dragging the slider right by 0.3 of its width, from 50, must land above 70; the exact
        // value is then read back and reused.
        Phone.drag("volumeSeekbar", 0.3f, 0);
        int set = volume.getProgress();
        assertTrue(set > 70);
        assertEquals(set, Preferences.getInt("VOL"));
        // The toy gets the volume as a string from 0 to 1: a slider value of 80 is sent as
        // {"VOL":"0.8"}, by Java's float formatting of 80/100f.
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.CHANGE_VOLUME).contains("{\"VOL\":\"" + set / 100f + "\"}"), 5000));
        assertEquals(set / 100f, toy.volume, 0.001f);

        toy.press();
        assertTrue(Phone.runUntil(() -> pages.getCurrentItem() == 1, 5000));
        toy.press();
        assertTrue(Phone.runUntil(() -> pages.getCurrentItem() == 2, 5000));
        assertNotNull(Phone.find("Your super power is SUPER CLAP!"));
        toy.press();
        // Requiring the scroll offset to equal three page widths waits for the last page to
        // settle, so LET'S GO is tapped on a page that is fully in view.
        assertTrue(Phone.runUntil(() -> pages.getCurrentItem() == 3 && pages.getScrollX() == 3 * pages.getWidth(), 5000));
        Phone.tap("LET'S GO");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 5000));
    }
}
