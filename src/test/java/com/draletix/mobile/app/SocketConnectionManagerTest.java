package com.draletix.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.ui.v3.views.DashboardView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * Messages to the toy go over BLE while it is not on the socket relay, over the
 * relay once it is online there, and its answers (on the same channel) move the screens on along
 * the user's setup path: the network list, the setup state's START, the intro and the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionManagerTest {

    @Test
    public void messagesGoOverTheRelayWhenTheToyIsOnlineThereElseOverBle() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0022").network("Home", "secret12", 4, true);
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);
        assertFalse(SocketConnectionManager.getInstance().isConnected());
        assertEquals(Set.of("BLE"), new HashSet<>(toy.receivedOn(MessageType.GET_NETWORK_SSIDS)));

        Phone.joinNetwork(toy.networks.get("Home"));
        Phone.finishSetup(toy);
        assertTrue(Phone.screen() instanceof DashboardView);
        assertTrue(SocketConnectionManager.getInstance().isConnected());
        assertEquals(List.of("RELAY"), toy.receivedOn(MessageType.UPDATE_PROFILE_NAME));
        assertEquals(List.of("RELAY"), toy.receivedOn(MessageType.START_PLAY));
    }
}
