package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Accepting the terms at 13 or younger goes on to the Wi-Fi setup, with no e-mail screen. */
@RunWith(RobolectricTestRunner.class)
public class TermsViewTest {

    @Test
    public void aChildGoesFromTheTermsToTheWifiSetup() throws Exception {
        Phone.pairToy(new ToyStandIn("TOY-0001"));
        Phone.tap("oneLabel");
        Phone.tap("threeLabel");
        Phone.tap("continueButton");
        assertTrue(Phone.screen() instanceof TermsView);
        Phone.tap("ACCEPT AND CONTINUE");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof NetworksListView, 5000));
    }
}
