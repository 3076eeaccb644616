package com.draletix.mobile.ui.v4.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.ui.v3.views.DashboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/** Job: the Team Up and Fight Villains packs, listed with locks and thumbnails; a tap plays one on the toy; help. */
@RunWith(RobolectricTestRunner.class)
public class TeamUpViewTest {

    @Test
    public void listsThePacksAndPlaysOneOnTheToy() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0014");
        Phone.launch();
        Phone.setUpToy(toy);
        Phone.putOffWatchWithMe();

        Phone.tap("TEAM UP");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TeamUpView && Phone.find("toggleTwo") != null, 10000));
        // the second training waits for the first: locked, nothing played
        Phone.tap("toggleTwo");
        assertTrue(Phone.runUntil(() -> Phone.find("Activity locked") != null, 5000));
        Phone.tap("OK");
        // the first one plays on the toy and shows its thumbnail from the server
        Phone.tap("toggleOne");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.PLAY_ACTIVITY).contains("[{\"handle\":\"pack.102\"}]"), 5000));
        assertTrue(Phone.runUntil(() -> Phone.find("image") != null
                && ((ImageView) Phone.find("image")).getDrawable() instanceof CacheableBitmapDrawable, 10000));
        assertFalse(toy.received(MessageType.PLAY_ACTIVITY).toString().contains("pack.104"));
        // the tip plays its phrase; help opens and closes
        Phone.tap("bubbleButton");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.PLAY_ACTIVITY).contains("[{\"handle\":\"games.phrase.selector\"}]"), 5000));
        Phone.tap("helpButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TeamUpHelpView, 5000));
        Phone.tap("backButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TeamUpView, 5000));
        Phone.tap("backButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 5000));

        Phone.tap("FIGHT VILLAINS");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof FightVillainsView && Phone.find("toggleOne") != null, 10000));
        Phone.tap("toggleOne");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.PLAY_ACTIVITY).contains("[{\"handle\":\"pack.103\"}]"), 5000));
        Phone.tap("helpButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof FightVillainsHelpView, 5000));
    }
}
