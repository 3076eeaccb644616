/*
 * Launches with no toy and waits up to 20 s for the turn-on screen, then powers a new toy on and
 * follows pairing to the age screen. It checks that the toy was asked for its info and that the
 * current toy's id, its BLE name and the team id all match the toy.
 */
package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: pair a toy on the turn-on-toy screen (stand-ins: server, toy). */
@RunWith(RobolectricTestRunner.class)
public class TurnOnToyViewTest {

    @Test
    public void pairsANewToyFoundOverBleAndMovesOnToItsSetup() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001");
        Phone.launch();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 20000));

        toy.powerOn();
        // Pairing may take up to 30 s; the age screen is awaited only after SUCCESS! appears.
        assertTrue(Phone.runUntil(() -> Phone.find("SUCCESS!") != null, 30000));
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof AgeView, 5000));
        assertFalse(toy.received(MessageType.GET_TOY_INFO).isEmpty());
        assertEquals(toy.id, CharacterManager.getInstance().getCurrentToy().getToyId());
        assertEquals(toy.bleName, CharacterManager.getInstance().getCurrentToy().getBleDeviceName());
        assertEquals(toy.id, AppUtils.getTeamSocketId());
    }
}
