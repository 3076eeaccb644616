package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.app.CharacterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: support's reset of the toy's history: the toy's account cleared, the phone back to finding a toy. */
@RunWith(RobolectricTestRunner.class)
public class SupportViewResetTest {

    @Test
    public void resetsTheToysHistory() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0119");
        Phone.setUpToy(toy);
        Phone.putOffWatchWithMe();
        Phone.tap("settingsButton");
        Phone.tap("supportButton");
        String id = CharacterManager.getInstance().getCurrentToy().getToyId();

        Phone.tap("RESET HISTORY");
        Phone.tap("Reset");
        // the phone forgets the toy, then shows the turn-on screen and looks for one again (where it
        // may find this toy anew, even before that screen is in)
        assertTrue(Phone.runUntil(() -> CharacterManager.getInstance().getCurrentToy() == null, 10000));
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 10000));
        assertEquals(id, toy.received(MessageType.CLEAR_ACCOUNT).get(0));
    }
}
