package com.bravelio.spiderman;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draletix.mobile.ui.v3.views.TurnOnToyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

/**
 * With the phone offline, or its Wi-Fi up but the server's ping failing, the
 * blocking no-internet dialog shows; it goes when the connection is back.
 */
@RunWith(RobolectricTestRunner.class)
public class NoInternetDialogTest {

    private static final String MESSAGE = "No internet connection. Please check your network settings.";

    @Test
    public void blocksWhileOfflineOrUnreachableAndGoesWhenTheConnectionIsBack() throws Exception {
        Phone.launch();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 20000));
        assertNull(Phone.find(MESSAGE));

        Phone.step("wifi off");
        assertTrue(Phone.runUntil(() -> Phone.find(MESSAGE) != null, 5000));
        Phone.step("wifi on");
        assertTrue(Phone.runUntil(() -> Phone.find(MESSAGE) == null, 15000));

        // the server stand-in (this JVM's only child, a java) stops: Wi-Fi is up, the ping fails
        assertTrue(ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("java"))
                .peek(ProcessHandle::destroy).map(p -> p.onExit().join()).count() > 0);
        Phone.step("wifi on");
        assertTrue(Phone.runUntil(() -> Phone.find(MESSAGE) != null, 15000));
        toyserver.ToyServer.ensureRunning();
        Phone.step("wifi on");
        assertTrue(Phone.runUntil(() -> Phone.find(MESSAGE) == null, 15000));
    }
}
