package com.draletix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draletix.http.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * The app logs in with its stored credentials and gets its profile; when the
 * server no longer knows the token (it restarted), the next call's 401 makes MainActivity drop the
 * token and log in again, with its profile.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Test
    public void logsInWithStoredCredentialsAndAgainWhenTheServerRejectsTheToken() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0001");
        Phone.pairToy(toy);
        String token = Preferences.getString(UserSession.apiTokenKey);
        assertFalse(token.isEmpty());
        assertFalse(UserSession.getUserName().isEmpty());
        assertNotNull(ProfileManager.getSelectedProfile());

        // the server stand-in (this JVM's only child, a java) restarts and forgets its sessions;
        // the age sent next gets a 401
        ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("java"))
                .peek(ProcessHandle::destroy).forEach(p -> p.onExit().join());
        toyserver.ToyServer.ensureRunning();
        Phone.tap("sevenLabel");
        Phone.tap("continueButton");
        assertTrue(Phone.runUntil(() -> !Preferences.getString(UserSession.apiTokenKey).isEmpty()
                && !Preferences.getString(UserSession.apiTokenKey).equals(token), 5000));
        assertTrue(ServerApi.validateCustomer(UserSession.getUserId()));
        assertNotNull(ProfileManager.getSelectedProfile());
    }
}
