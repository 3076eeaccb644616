/*
 * Sets up a toy that sees Home and Work, puts off the Watch With Me prompt and opens settings.
 * From there it switches auto volume and voice filter and edits alias and power by turning a wheel
 * one row each. It then moves the toy to Work, clicks the hidden voice-service button, visits
 * support, and checks for an update twice, installing the second. Finally it reopens settings to
 * find both switches on and powers the toy off. Each change is checked on the screen, in the
 * profile or in what the toy received.
 */
package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravelio.spiderman.R;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.app.CharacterManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/**
 * Job: settings: alias, power and Wi-Fi edited, auto volume and voice filter switched, the voice
 * service signed in, support opened, an update checked for and installed, the toy powered off.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

    @Test
    public void editsSwitchesUpdatesAndPowersOffTheToy() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0018").network("Home", "secret12", 4, true).network("Work", "work5678", 3, true);
        toy.versionCode = 400;
        Phone.setUpToy(toy);
        Phone.putOffWatchWithMe();

        Phone.tap("settingsButton");
        // Both texts must be present as soon as settings opens, with no wait.
        assertTrue(Phone.find("80%") != null && Phone.find("Home") != null);
        Phone.tap("volumeControlSwitch");
        Phone.tap("dspSwitch");
        // Both flags are read on the toy, so the wait covers the two messages reaching it.
        assertTrue(Phone.runUntil(() -> toy.autoVolume && toy.dsp, 5000));

        // The old label is kept so the edit can be shown by inequality. The new label must be
        // heroNameOne and heroNameTwo joined by a space, while the toy's profile name joins them
        // with an underscore.
        String alias = text("aliasNameLabel");
        Phone.tap("editAButton");
        Phone.drag("wheelOne", 0, -1 / 3f);
        Phone.tap("nextButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof SettingsView, 10000));
        Profile profile = ProfileManager.getSelectedProfile();
        assertNotEquals(alias, text("aliasNameLabel"));
        assertEquals(profile.getString("heroNameOne") + " " + profile.getString("heroNameTwo"), text("aliasNameLabel"));
        assertTrue(toy.received(MessageType.UPDATE_PROFILE_NAME).contains(profile.getString("heroNameOne") + "_" + profile.getString("heroNameTwo")));
        String power = text("superPowerNameLabel");
        Phone.tap("editSPButton");
        // Here the second wheel is turned, and the label is compared with powerOne and powerTwo
        // joined by a space.
        Phone.drag("wheelTwo", 0, -1 / 3f);
        Phone.tap("nextButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof SettingsView, 10000));
        assertNotEquals(power, text("superPowerNameLabel"));
        assertEquals(profile.getString("powerOne") + " " + profile.getString("powerTwo"), text("superPowerNameLabel"));

        Phone.tap("editWifiButton");
        assertTrue(Phone.runUntil(() -> Phone.find("Work") != null, 10000));
        Phone.tap("Work");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof NetworkSettingsView, 5000));
        Phone.type("passwordInput", "work5678");
        Phone.tap("nextButton");
        // The screen must be back on settings and showing Work, with up to 30000 ms for the toy to
        // join that network.
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof SettingsView && Phone.find("Work") != null, 30000));
        assertEquals("Work", toy.connectedSsid);

        // the voice-service row is hidden (isAvsSupported() is false): its button, as a tap would
        Phone.screen().findViewById(R.id.login_with_amazon).performClick();
        // The click's effect is awaited through the current toy's isSyncNeeded flag before the
        // toy's first ENABLE_AVS message is read.
        assertTrue(Phone.runUntil(() -> CharacterManager.getInstance().getCurrentToy().isSyncNeeded(), 10000));
        JSONObject avs = new JSONObject(toy.received(MessageType.ENABLE_AVS).get(0));
        assertEquals("com.bravelio.spiderman", avs.getString("ACI"));
        assertEquals("com.bravelio.spiderman:/authorize", avs.getString("ARU"));
        // Only ACV's length of 43 is fixed; AAC is required to be non-empty.
        assertEquals(43, avs.getString("ACV").length());
        assertTrue(avs.getString("AAC").length() > 0);

        Phone.tap("supportButton");
        assertTrue(Phone.screen() instanceof SupportView);
        Phone.tap("backButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof SettingsView, 5000));

        Phone.tap("updateButton");
        // With updateAvailable still false the check reports no update; setting it to true makes
        // the same button bring the prompt.
        assertTrue(Phone.runUntil(() -> Phone.find("No updates found") != null, 10000));
        Phone.tap("OK");
        toy.updateAvailable = true;
        Phone.tap("updateButton");
        assertTrue(Phone.runUntil(() -> Phone.find("Update available") != null, 10000));
        Phone.tap("YES");
        // the install's progress is DashboardViewUpdateTest's; the walk goes on when it is done
        assertTrue(Phone.runUntil(() -> Phone.find("DONE") != null, 30000));
        // Exactly one START_TOY_UPDATE means the first check, which found nothing, sent none.
        assertEquals(1, toy.received(MessageType.START_TOY_UPDATE).size());
        Phone.tap("DONE");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 10000));

        // opened again it shows the toy's switches as they are
        Phone.tap("settingsButton");
        // The switches are read after settings is opened again, so they reflect what the screen
        // loads on opening.
        assertTrue(((CompoundButton) Phone.find("volumeControlSwitch")).isChecked());
        assertTrue(((CompoundButton) Phone.find("dspSwitch")).isChecked());
        Phone.tap("powerOffButton");
        Phone.tap("YES");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 15000));
        // SHUTDOWN_TOY must have been received once, with an empty body.
        assertEquals(List.of(""), toy.received(MessageType.SHUTDOWN_TOY));
    }

    /**
     * Returns the text of the view found by id; that view must be a TextView for the cast to hold.
     */
    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }
}
