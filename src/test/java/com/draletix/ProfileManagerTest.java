/*
 * Checks how profiles persist and how their version counts changes. The first test stores two
 * profiles, selects one and edits it, then clears the manager and starts it again. It expects the
 * same selection, fields and version to come back. It also expects an out-of-range stored
 * selection to be replaced by the last index. The second test counts version steps for single,
 * batch and local-only writes.
 */
package com.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The profiles the app keeps: what it stores comes back at the next start with the selection,
 * a stored selection past the list falls back to the last profile, and the profile version (which
 * decides whether the phone or the toy takes the other's profile) rises once per saved change.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    @Test
    public void profilesAndTheSelectionComeBackAtTheNextStart() throws Exception {
        ProfileManager.parseProfiles(new JSONArray()
                .put(new JSONObject().put("id", "p1").put("name", "Max").put("age", 7))
                .put(new JSONObject().put("id", "p2").put("name", "Zoë").put("age", 9).put("json", "{\"team\":\"{}\"}"))
                .toString());
        // The stored id is lower case, so a true result means the lookup ignores case.
        assertTrue(ProfileManager.selectProfileById("P2"));
        Profile zoe = ProfileManager.getSelectedProfile();
        zoe.setValue(Profile.ALARM_KEY, "07:30");
        // Polls for up to 5 s because the profiles are written to preferences after setValue
        // returns.
        for (long end = System.currentTimeMillis() + 5000; !Preferences.getString("ProfilesArray").contains("07:30"); Thread.sleep(20)) {
            assertTrue("profiles not saved", System.currentTimeMillis() < end);
        }

        ProfileManager.clearProfiles();
        ProfileManager.init();
        Profile back = ProfileManager.getSelectedProfile();
        assertEquals("p2", back.getProfile());
        assertEquals("Zoë", back.getName());
        assertEquals(9, back.getAge());
        assertEquals("07:30", back.getString(Profile.ALARM_KEY));
        assertEquals(zoe.getVersion(), back.getVersion(), 0);

        // With two profiles, index 5 is past the end, so the selection falls back to index 1, the
        // second profile, and the stored value is rewritten.
        Preferences.putInt("SelectedProfile", 5);
        assertEquals("p2", ProfileManager.getSelectedProfileId());
        assertEquals(1, Preferences.getInt("SelectedProfile"));
    }

    @Test
    public void versionRisesOncePerValueOrBatchAndNotForLocalPuts() throws Exception {
        Profile profile = new Profile(new JSONObject().put("id", "p3").put("json", "{\"version\":\"3.0\"}"));
        assertEquals(3, profile.getVersion(), 0);
        profile.setValue(Profile.HERO_NAME_ONE_KEY, "Web");
        HashMap<String, String> powers = new HashMap<>();
        powers.put(Profile.POWER_ONE_KEY, "2");
        powers.put(Profile.POWER_TWO_KEY, "5");
        profile.putAll(powers);
        profile.putAndSave("status.101", "false");
        // 3, plus one for setValue and one for the whole putAll batch, gives 5; putAndSave leaves
        // it unchanged.
        assertEquals(5, profile.getVersion(), 0);
        assertEquals("5.0", new JSONObject(profile.getJson()).getString(Profile.VERSION_KEY));
        assertEquals("5", profile.getString(Profile.POWER_TWO_KEY));
    }
}
