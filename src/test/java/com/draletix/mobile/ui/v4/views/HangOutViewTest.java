package com.draletix.mobile.ui.v4.views;

import static org.junit.Assert.assertTrue;

import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.ui.v3.views.MoreOptionsView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: Hang Out's tips play on the toy; a phrase the toy has said is unlocked in more options and plays. */
@RunWith(RobolectricTestRunner.class)
public class HangOutViewTest {
    private static final String CHAT = "[{\"handle\":\"lets.chat.phrase.selector\"}]";

    @Test
    public void playsATipAndThenItsUnlockedPhrase() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0114");
        Phone.launch();
        Phone.setUpToy(toy);
        Phone.putOffWatchWithMe();

        Phone.tap("HANG OUT");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof HangOutView && Phone.find("MORE") != null, 10000));
        Phone.tap("\"Let's Chat\"");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.PLAY_ACTIVITY).contains(CHAT), 5000));
        Phone.tap("helpButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof HangOutHelpView, 5000));
        Phone.back();
        Phone.tap("MORE");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof MoreOptionsView, 5000));
        // the toy has said "Let's chat.": unlocked, it plays again; a locked phrase gives the hint
        assertTrue(Phone.runUntil(() -> Phone.find("Let's chat.") != null, 10000));
        Phone.tap("Let's chat.");
        assertTrue(Phone.runUntil(() -> Collections.frequency(toy.received(MessageType.PLAY_ACTIVITY), CHAT) == 2, 5000));
        Phone.tap("optionOne");
        assertTrue(Phone.runUntil(() -> Phone.find("Content locked") != null, 5000));
    }
}
