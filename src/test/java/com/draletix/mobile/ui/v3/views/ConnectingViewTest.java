package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * While the phone waits for the toy to get online, the FAQ opens and returns;
 * cancel gives this toy up for the turn-on screen, where the toy, switched on again, pairs anew.
 * (The toy online, SUCCESS and NEXT: Phone.joinNetwork.)
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectingViewTest {

    @Test
    public void waitsForTheToyWithTheFaqAtHandAndGivesItUp() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001").network("Home", "secret12", 4, true);
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);
        Phone.tap("Home");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof NetworkSettingsView, 5000));
        Phone.type("passwordInput", "secret12");
        toy.powerOff();
        Phone.run(2000);
        Phone.tap("nextButton");
        assertTrue(Phone.screen() instanceof ConnectingView);
        Phone.run(3000);
        assertNotNull(Phone.find("CONNECTING"));

        Phone.tap("faqButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TermsWebView, 5000));
        Phone.back();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof ConnectingView, 5000));
        assertNotNull(Phone.find("CONNECTING"));

        Phone.tap("CANCEL");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 5000));
        toy.powerOn();
        assertTrue(Phone.runUntil(() -> Phone.find("SUCCESS!") != null, 30000));
    }
}
