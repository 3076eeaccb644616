/*
 * Joins the toy to Home, then on each of two screens turns the first wheel one row and taps NEXT.
 * After the alias screen, the profile holds galactic and wolf and is named galactic_wolf. The toy
 * receives that name plus a JSON of both fields, and the server's profile carries the name. After
 * the power screen, the profile holds laser and clap, which also reach the toy and the server's
 * profile JSON.
 */
package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.ui.v4.views.ContentDownloadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * The alias wheels, one turned a row on, then the power wheels, one turned too
 * (they attach before the alias wheels leave): each choice is saved in the profile, sent
 * to the server and to the toy, and setup goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionViewTest {

    @Test
    public void savesTheWheelsChoicesEverywhere() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001").network("Home", "secret12", 4, true);
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);
        Phone.joinNetwork(toy.networks.get("Home"));

        // Minus a third of a drag is one of the wheel's three visible rows, so the choice moves
        // one row.
        Phone.drag("wheelOne", 0, -1 / 3f);
        Phone.run(1000);
        Phone.tap("NEXT");
        assertTrue(Phone.runUntil(() -> Phone.find("PICK YOUR POWER") != null, 10000));
        Profile profile = ProfileManager.getSelectedProfile();
        assertEquals("galactic", profile.getString("heroNameOne"));
        assertEquals("wolf", profile.getString("heroNameTwo"));
        assertEquals("galactic_wolf", profile.getName());
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.UPDATE_PROFILE_NAME).contains("galactic_wolf"), 5000));
        assertTrue(toy.received(MessageType.UPDATE_PROFILE_JSON).contains("{\"heroNameOne\":\"galactic\",\"heroNameTwo\":\"wolf\"}"));
        // The server's copy is read through AgeViewTest.serverProfile and polled, as it arrives
        // separately from the toy's messages.
        assertTrue(Phone.runUntil(() -> AgeViewTest.serverProfile("name").equals("galactic_wolf"), 5000));

        // On the power screen the same one-row turn of the first wheel is repeated before NEXT.
        Phone.drag("wheelOne", 0, -1 / 3f);
        Phone.run(1000);
        Phone.tap("NEXT");
        // Reaching the content download screen marks the end of the choices, after which both
        // power fields are read.
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof ContentDownloadView, 10000));
        assertEquals("laser", profile.getString("powerOne"));
        assertEquals("clap", profile.getString("powerTwo"));
        assertTrue(toy.received(MessageType.UPDATE_PROFILE_JSON).contains("{\"powerOne\":\"laser\",\"powerTwo\":\"clap\"}"));
        assertTrue(Phone.runUntil(() -> AgeViewTest.serverProfile("json").contains("\"powerTwo\":\"clap\""), 5000));
    }
}
