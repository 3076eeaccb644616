package com.bravelio.spiderman;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draletix.mobile.ui.v3.views.SplashView;
import com.draletix.mobile.ui.v3.views.TurnOnToyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

/**
 * The app starts on the splash, which waits at least 3 s and for the internet
 * check (a ping of the server stand-in), then, with no toy known, routes to the turn-on-toy screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashWaitsForTheInternetCheckThenAsksToTurnTheToyOn() throws Exception {
        Phone.launch();
        assertTrue(Phone.screen() instanceof SplashView);
        Phone.run(2000);
        assertTrue(Phone.screen() instanceof SplashView);
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 15000));
        assertNotNull(Phone.find("Turn on your toy and keep it close to your phone."));
    }
}
