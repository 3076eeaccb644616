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
 * The toy's Wi-Fi setup lists the networks the toy sees (pull to refresh); an
 * open network's name reaches the toy; when that network has no internet the dialog retries the
 * toy's check or changes the network.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworksListViewTest {

    @Test
    public void listsTheToysNetworksAndHandlesOneWithoutInternet() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001").network("Home", "secret12", 4, true).network("Cafe", null, 2, false);
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);
        assertNotNull(Phone.find("OTHER NETWORK"));

        toy.network("Garage", "garage123", 1, true);
        Phone.drag("networksList", 0, 0.3f);
        assertTrue(Phone.runUntil(() -> Phone.find("Garage") != null, 10000));

        Phone.tap("Cafe");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof ConnectingView, 5000));
        assertEquals("{\"SSID\":\"Cafe\"}", toy.received(MessageType.CONNECT_TO_SSID).get(0));
        assertTrue(Phone.runUntil(() -> Phone.find("RETRY") != null, 10000));
        Phone.tap("RETRY");
        assertEquals(1, toy.received(MessageType.TEST_INTERNET_REACHABILITY).size());
        assertTrue(Phone.runUntil(() -> Phone.find("CHANGE") != null, 10000));
        Phone.tap("CHANGE");
        assertEquals(1, toy.received(MessageType.REMOVE_ALL_WIFI_NETWORKS).size());
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof NetworksListView && Phone.find("Home") != null, 10000));
    }
}
