package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.draletix.Preferences;
import com.draletix.ProfileManager;
import com.draletix.UserSession;
import com.draletix.http.HttpRequests;
import com.draletix.http.ServerApi;
import com.draletix.util.AppUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import start.Phone;
import toy.ToyStandIn;

/** The age keypad's digits and erase; continue stores the age in the profile and sends it to the server. */
@RunWith(RobolectricTestRunner.class)
public class AgeViewTest {

    @Test
    public void entersErasesAndSendsTheAge() throws Exception {
        Phone.pairToy(new ToyStandIn("TOY-0001"));
        Phone.tap("oneLabel");
        Phone.tap("twoLabel");
        Phone.tap("threeLabel");
        assertEquals("12", digits());
        Phone.tap("backButton");
        assertEquals("_1", digits());
        Phone.tap("fourLabel");
        assertEquals("14", digits());
        Phone.tap("continueButton");
        assertTrue(Phone.screen() instanceof TermsView);
        assertEquals(14, Preferences.getInt("AK"));
        assertEquals("14", ProfileManager.getSelectedProfile().getString("age"));

        // the server's copy of the profile, through its API with the app's account
        assertTrue(Phone.runUntil(() -> serverProfile("json").contains("\"age\":\"14\""), 5000));
    }

    /** A field of the app's profile as the server has it, through its API with the app's account. */
    static String serverProfile(String field) {
        Map<String, String> client = ReflectionHelpers.getStaticField(ServerApi.class, "authHeaders");
        try {
            return new JSONArray(HttpRequests.post(AppUtils.SERVER_URL + "/api/customer-get-profiles", client, null,
                    Map.of("customerId", UserSession.getUserId(), "token", Preferences.getString(UserSession.apiTokenKey))).getBody())
                    .getJSONObject(0).getString(field);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits() {
        return ((TextView) Phone.find("firstDigitLabel")).getText() + "" + ((TextView) Phone.find("secondDigitLabel")).getText();
    }
}
