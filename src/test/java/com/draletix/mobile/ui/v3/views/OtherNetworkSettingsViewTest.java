package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draletix.ToyMessenger.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * "other network" typed by hand: nothing typed is refused, a name without a
 * password is sent to the toy as an open network once the user confirms, and the toy gets online.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherNetworkSettingsViewTest {

    @Test
    public void sendsANetworkTypedByHand() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001").network("Cafe", null, 3, true);
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);

        Phone.tap("OTHER NETWORK");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof OtherNetworkSettingsView, 5000));
        Phone.tap("nextButton");
        assertNotNull(Phone.find("Please provide Wi-Fi information for Spider-Man to connect to a network."));
        Phone.tap("OK");

        Phone.type("nameInput", "Cafe");
        Phone.tap("nextButton");
        assertNotNull(Phone.find("Are you sure you want to connect Spider-Man to an open network?"));
        Phone.tap("Yes");
        // online: the connecting screen says so (the list left under it is detached and stays put)
        assertTrue(Phone.runUntil(() -> Phone.find("SUCCESS!") != null, 30000));
        assertTrue(Phone.screen() instanceof ConnectingView);
        assertEquals("{\"SSID\":\"Cafe\"}", toy.received(MessageType.CONNECT_TO_SSID).get(0));
        assertEquals("Cafe", toy.connectedSsid);
    }
}
