/*
 * Pairs a toy, enters age 42 and accepts the terms to reach the e-mail screen. It then builds the
 * address in two typings: "parent@example" alone brings the error dialog and keeps the screen.
 * Appending ".com" moves on to the network list and gets the address into the server's log.
 */
package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * After the terms, an adult is asked for a marketing e-mail: an invalid address
 * is refused, a valid one reaches the server (its log). Skip goes on: Phone.toWifiSetup.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailViewTest {

    @Test
    public void refusesAnInvalidAddressAndSendsAValidOne() throws Exception {
        Phone.pairToy(new ToyStandIn("TOY-0001"));
        // The digits 4 then 2 give age 42, which leads past the terms to the e-mail screen.
        Phone.tap("fourLabel");
        Phone.tap("twoLabel");
        Phone.tap("continueButton");
        Phone.tap("ACCEPT AND CONTINUE");
        assertTrue(Phone.screen() instanceof EmailView);

        Phone.type("emailInput", "parent@example");
        Phone.tap("continueButton");
        assertNotNull(Phone.find("Please enter a valid email address."));
        Phone.tap("OK");
        assertTrue(Phone.screen() instanceof EmailView);

        Phone.type("emailInput", ".com");
        Phone.tap("continueButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof NetworksListView, 5000));
        assertTrue(Phone.runUntil(() -> serverLog().contains("marketing e-mail added: parent@example.com"), 5000));
    }

    /**
     * Reads toyserver.log from the directory of the file named by the toyserver.keystore property.
     * A read failure fails the test.
     */
    private static String serverLog() {
        try {
            return Files.readString(new File(System.getProperty("toyserver.keystore")).toPath().resolveSibling("toyserver.log"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
