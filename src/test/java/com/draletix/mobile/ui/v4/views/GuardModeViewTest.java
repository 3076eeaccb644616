/*
 * Sets a toy up, dismisses the watch-with-me prompt, and switches guard mode on and then off from
 * the dashboard. Each switch must send the toy a different play-activity handle. Switching on also
 * stores guardSet as the string "true" in the toy's profile. On each return, the dashboard's
 * status light must show the new state.
 */
package com.draletix.mobile.ui.v4.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.ui.v3.views.DashboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: guard mode switched on and off: played on the toy, kept in its profile, shown on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class GuardModeViewTest {

    @Test
    public void switchesGuardModeOnAndOff() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0015");
        Phone.launch();
        Phone.setUpToy(toy);
        Phone.putOffWatchWithMe();
        // Guard mode starts off, so the light is dark before the first switch.
        assertEquals(false, guardShown());

        Phone.tap("GUARD MODE");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof GuardModeView, 5000));
        Phone.tap("enableGMSwitch");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.PLAY_ACTIVITY).contains("[{\"handle\":\"pack.470\"}]"), 5000));
        assertEquals("true", CharacterManager.getInstance().getCurrentToy().getProfile().getString("guardSet"));
        Phone.tap("backButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView && guardShown(), 5000));

        Phone.tap("GUARD MODE");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof GuardModeView, 5000));
        Phone.tap("enableGMSwitch");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.PLAY_ACTIVITY).contains("[{\"handle\":\"stop.guard\"}]"), 5000));
        // The system back must return to the dashboard just as the back button did above.
        Phone.back();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView && !guardShown(), 5000));
    }

    /** The dashboard's guard light: lit (white at its centre) or dark. */
    private static boolean guardShown() {
        // Reads the first colour of the status view's gradient background: white counts as lit,
        // and any other colour as dark.
        return ((GradientDrawable) Phone.find("gmStatus").getBackground()).getColors()[0] == Color.WHITE;
    }
}
