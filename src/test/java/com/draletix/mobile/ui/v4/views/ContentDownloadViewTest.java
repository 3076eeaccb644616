/*
 * Takes a paired toy, low on battery and partway through its firmware download, through Wi-Fi
 * setup to the download screen, then steps the toy through each setup stage and checks the
 * screen's label, completion text and percentage for each. The last stage shows START, whose tap
 * opens the intro and sends the toy exactly one START_PLAY.
 */
package com.draletix.mobile.ui.v4.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draletix.SetupStage;
import com.draletix.ToyMessenger.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * The toy's setup shown as it goes (firmware, software, content), its low
 * battery as a dialog, then START, which starts the toy's play.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadViewTest {

    @Test
    public void followsTheToysSetupToStart() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001").network("Home", "secret12", 4, true);
        // The stage and progress are set before pairing, so the download screen opens on the
        // firmware step.
        toy.setupStage = SetupStage.OS_DOWNLOAD_PROGRESS;
        toy.setupProgress = 40;
        toy.battery = 0.1f;
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);
        Phone.joinNetwork(toy.networks.get("Home"));
        Phone.tap("NEXT");
        assertTrue(Phone.runUntil(() -> Phone.find("PICK YOUR POWER") != null, 10000));
        Phone.tap("NEXT");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof ContentDownloadView, 10000));

        assertTrue(Phone.runUntil(() -> Phone.find("Your toy's battery is low. Please charge it.") != null, 10000));
        assertNotNull(Phone.find("Downloading latest firmware"));
        // The toy reports 40 here but the screen shows 32%, and later 50 shows as 40%, so the
        // percentage is not the toy's value copied; these asserts pin the mapping for each stage.
        assertNotNull(Phone.find("32%"));

        toy.setup(SetupStage.APP_DOWNLOAD_PROGRESS, 50);
        assertTrue(Phone.runUntil(() -> Phone.find("Downloading latest software") != null, 5000));
        assertNotNull(Phone.find("Firmware is up to date!"));
        assertNotNull(Phone.find("40%"));
        // The low-battery dialog must be gone once the next stage arrives, even though the battery
        // field is unchanged.
        assertEquals(null, Phone.find("Your toy's battery is low. Please charge it."));

        toy.setup(SetupStage.CONTENT_UPDATE_PROGRESS, 30);
        assertTrue(Phone.runUntil(() -> Phone.find("Downloading new content") != null, 5000));
        assertNotNull(Phone.find("Software is up to date!"));
        assertNotNull(Phone.find("30%"));

        toy.setup(SetupStage.SETUP_COMPLETE, 100);
        assertTrue(Phone.runUntil(() -> Phone.find("ALL SET!") != null && Phone.find("START") != null, 5000));
        Phone.tap("START");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof IntroView, 5000));
        assertEquals(1, toy.received(MessageType.START_PLAY).size());
    }
}
