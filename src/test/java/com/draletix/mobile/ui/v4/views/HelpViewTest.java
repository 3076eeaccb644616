/*
 * Sets up a toy whose versionCode is 372 and expects the watch-with-me prompt, its help screen and
 * the way back to the dashboard, before the tips pager. The pager must hold ten pages, turn by
 * itself within 11 s, advance one page per leftward drag, and wrap from the last page to the
 * first.
 */
package com.draletix.mobile.ui.v4.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.draletix.mobile.ui.v3.views.DashboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: the help pager (ten tips for this toy, turning every 10 s, by a swipe, from the last to the first) and the watch-with-me help. */
@RunWith(RobolectricTestRunner.class)
public class HelpViewTest {

    @Test
    public void showsTheWatchWithMeHelpAndPagesThroughTheTips() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0017");
        toy.versionCode = 372;
        Phone.setUpToy(toy);

        assertTrue(Phone.runUntil(() -> Phone.find("Watch With Me now available!") != null, 10000));
        Phone.tap("OK");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof WWMHelpView, 5000));
        assertTrue(Phone.find("WATCH WITH ME") != null);
        Phone.tap("backButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 5000));

        Phone.tap("helpButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof HelpView, 5000));
        ViewPager tips = (ViewPager) Phone.find("tipsPager");
        assertEquals(10, tips.getAdapter().getCount());
        assertEquals(0, tips.getCurrentItem());
        // The 11 s wait leaves a second of slack over the pager's 10 s turn.
        assertTrue(Phone.runUntil(() -> tips.getCurrentItem() == 1, 11000));
        Phone.drag("tipsPager", -0.8f, 0);
        assertEquals(2, tips.getCurrentItem());
        // Drags until the last page, index 9; the loop ends only if each drag moves the pager on.
        while (tips.getCurrentItem() < 9) {
            Phone.drag("tipsPager", -0.8f, 0);
        }
        assertTrue(Phone.runUntil(() -> tips.getCurrentItem() == 0, 11000));
        Phone.tap("backButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 5000));
    }
}
