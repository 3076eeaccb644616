/*
 * Sets up a toy that reports an update and answers the dashboard's prompt with YES. The toy then
 * gets START_TOY_UPDATE, the content download screen ends at UPDATE COMPLETE!, and DONE returns to
 * the dashboard.
 */
package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertTrue;

import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.ui.v4.views.ContentDownloadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: the dashboard's prompt for the toy's update; installed, the toy starts again and its progress shows. */
@RunWith(RobolectricTestRunner.class)
public class DashboardViewUpdateTest {

    @Test
    public void installsTheToysUpdate() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0113");
        // This is set before setUpToy, so the prompt can appear on the first dashboard.
        toy.updateAvailable = true;
        Phone.launch();
        Phone.setUpToy(toy);
        assertTrue(Phone.runUntil(() -> Phone.find("Update available") != null, 10000));
        Phone.tap("YES");
        assertTrue(Phone.runUntil(() -> !toy.received(MessageType.START_TOY_UPDATE).isEmpty(), 5000));
        // Both conditions are polled together for up to 30000 ms, since the install ends on the
        // download screen.
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof ContentDownloadView && Phone.find("UPDATE COMPLETE!") != null, 30000));
        Phone.tap("DONE");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 10000));
    }
}
