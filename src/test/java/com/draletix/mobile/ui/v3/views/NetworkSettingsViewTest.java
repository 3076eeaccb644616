/*
 * Pairs a toy that sees the secured network Home and opens its password screen twice. "secret" is
 * refused locally, before anything reaches the toy. "secret99" goes out as a CONNECT_TO_SSID JSON
 * of SSID and PWD and is refused. On reopening, the field still holds secret99, which is edited
 * into secret12, and the toy joins Home.
 */
package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.draletix.ToyMessenger.MessageType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * A secured network's password is checked for length, sent to the toy with the
 * network's name; a wrong one brings the toy's refusal, the right one (the wrong one offered again
 * first) brings the toy online.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsViewTest {

    @Test
    public void sendsTheCheckedPasswordAndShowsTheToysAnswer() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001").network("Home", "secret12", 4, true);
        Phone.pairToy(toy);
        Phone.toWifiSetup(toy);

        Phone.tap("Home");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof NetworkSettingsView, 5000));
        // Six characters is below the eight the check requires, so the dialog is there with no
        // wait.
        Phone.type("passwordInput", "secret");
        Phone.tap("nextButton");
        assertNotNull(Phone.find("Password must contain at least 8 characters!"));
        Phone.tap("OK");
        assertTrue(Phone.screen() instanceof NetworkSettingsView);

        // The refused text stays in the field, so this makes secret99, eight characters, enough to
        // pass the length check.
        Phone.type("passwordInput", "99");
        Phone.tap("nextButton");
        assertTrue(Phone.runUntil(() -> Phone.find("Incorrect Password") != null, 10000));
        assertEquals("{\"SSID\":\"Home\",\"PWD\":\"secret99\"}", toy.received(MessageType.CONNECT_TO_SSID).get(0));
        Phone.tap("OK");
        assertTrue(Phone.screen() instanceof NetworksListView);

        Phone.tap("Home");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof NetworkSettingsView, 5000));
        assertEquals("secret99", ((TextView) Phone.find("passwordInput")).getText().toString());
        Phone.tap("passwordInput");
        // Each DEL removes one character from the end, so two turn secret99 into secret.
        Phone.key("DEL");
        Phone.key("DEL");
        Phone.type("passwordInput", "12");
        Phone.tap("nextButton");
        assertTrue(Phone.runUntil(() -> Phone.find("SUCCESS!") != null, 30000));
        // Only the last message is checked, because the earlier refused attempt is still in the
        // received list.
        List<String> sent = toy.received(MessageType.CONNECT_TO_SSID);
        assertEquals("{\"SSID\":\"Home\",\"PWD\":\"secret12\"}", sent.get(sent.size() - 1));
        assertEquals("Home", toy.connectedSsid);
    }
}
