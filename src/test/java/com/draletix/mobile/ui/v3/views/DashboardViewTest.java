package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletix.Preferences;
import com.draletix.ProfileManager;
import com.draletix.ToyMessenger.MessageType;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: the dashboard shows the toy and drives it (stand-ins: server, toy). */
@RunWith(RobolectricTestRunner.class)
public class DashboardViewTest {

    @Test
    public void showsTheToyAndDrivesIt() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0013");
        toy.battery = 0.1f;
        Phone.launch();
        Phone.setUpToy(toy);

        // names and icons of the chosen alias, the toy online, its low battery
        String heroOne = ProfileManager.getSelectedProfile().getString("heroNameOne");
        assertEquals(heroOne.toUpperCase(), ((TextView) Phone.find("nameOneLabel")).getText().toString());
        assertNotNull(((ImageView) Phone.find("heroNameOneIcon")).getDrawable());
        assertNotNull(Phone.find("WI-FI ONLINE"));
        assertNotNull(Phone.find("alertIcon"));

        // the one-time Watch With Me prompt, put off, is stored as shown (its help: HelpViewTest)
        Phone.putOffWatchWithMe();
        assertTrue(Preferences.getBoolean("wwm"));

        // the volume slider sets the toy's volume; a full slide attacks
        Phone.drag("volumeSeekbar", 0.4f, 0);
        assertTrue(Phone.runUntil(() -> toy.volume > 0.85f, 5000));
        Phone.drag("thumb", 5, 0);
        assertTrue(Phone.runUntil(() -> !toy.received(MessageType.ATTACK).isEmpty(), 5000));

        // the battery asked for every two minutes
        toy.battery = 0.9f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(Phone.runUntil(() -> Phone.find("alertIcon") == null, 5000));

        // the toy switched off: offline, then after a minute the lost-connection prompt
        toy.powerOff();
        assertTrue(Phone.runUntil(() -> Phone.find("WI-FI OFFLINE") != null, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(Phone.runUntil(() -> Phone.find("The connection to your toy was lost.") != null, 5000));
        Phone.tap("OK");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 5000));
    }
}
