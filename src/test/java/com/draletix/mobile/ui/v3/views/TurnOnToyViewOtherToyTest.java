package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.mobile.app.CharacterManager;
import com.draletix.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * On the turn-on screen of a phone last in toy A's team, a toy of
 * another team is found: the app offers to switch, and Yes pairs it, takes its team and routes on.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnOnToyViewOtherToyTest {

    @Test
    public void aToyOfAnotherTeamFoundNearbyOffersASwitch() throws Exception {
        AppUtils.setTeamSocketId(AppUtils.crc32Hex("TOY-0001"));
        // a toy set up by another phone: in its own team, online, out of setup mode
        ToyStandIn other = new ToyStandIn("TOY-0002").network("HomeNet", "secret123", 4, true);
        other.connectedSsid = "HomeNet";
        other.team = other.id;
        other.setupMode = false;
        Phone.launch();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 20000));

        other.powerOn();
        assertTrue(Phone.runUntil(() -> Phone.find("A different Spider-Man is found. Do you want to switch to this Spider-Man?") != null, 30000));
        Phone.tap("Yes");
        // paired and routed on: the toy has no alias yet
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof SelectionView, 20000));
        assertEquals(other.id, CharacterManager.getInstance().getCurrentToy().getToyId());
        assertEquals(other.id, AppUtils.getTeamSocketId());
    }
}
