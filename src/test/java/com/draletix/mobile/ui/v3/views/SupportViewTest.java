/*
 * Drives a paired toy's support screen from the dashboard and checks it end to end: the version
 * labels read back from the toy's fields, the feedback and diagnostics e-mail intents, the help
 * page in the web screen and back, and disconnecting, which clears the current toy and the team id
 * and returns to the turn-on screen. The steps must run in this order, because each tap expects
 * the screen the step before it left.
 */
package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.draletix.mobile.app.CharacterManager;
import com.draletix.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: support: the toy's and the app's versions, feedback and diagnostics e-mails, the help centre, the phone disconnected from the toy. */
@RunWith(RobolectricTestRunner.class)
public class SupportViewTest {

    @Test
    public void showsVersionsSendsEmailsAndDisconnectsThePhone() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0019");
        toy.version = "2.5";
        toy.firmware = "7";
        Phone.setUpToy(toy);
        Phone.putOffWatchWithMe();
        Phone.tap("settingsButton");
        Phone.tap("supportButton");
        assertEquals("TOY-0019", text("deviceIDLabel"));
        assertEquals("2.5", text("softwareLabel"));
        assertEquals("7", text("firmwareLabel"));
        assertEquals("v1.0 (10)", text("mobileLabel"));

        Phone.tap("SEND FEEDBACK");
        // The started activity carries the send intent in EXTRA_INTENT, as a chooser does;
        // getNextStartedActivity takes it off Robolectric's queue, so the diagnostics tap below
        // reads its own intent and not this one.
        Intent email = shadowOf(Phone.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Feedback on the Spider-Man Experience", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Phone.tap("SEND DIAGNOSTICS");
        String report = shadowOf(Phone.activity()).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        // The report's first four lines must follow the toy's serial, software, firmware and
        // address fields in exactly this order and newline layout.
        assertTrue(report.contains("Serial: TOY-0019\nSoftware Version: 2.5\nFirmware Version: 7\nMAC Address: " + toy.address));
        assertTrue(report.contains("WiFi: true\n"));
        assertTrue(report.contains("Team ID: " + toy.team + "\n"));

        Phone.tap("troubleButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TermsWebView, 5000));
        WebView page = (WebView) Phone.find("termsWebView");
        assertEquals("https://support.company.example/category/spider-man", shadowOf(page).getLastLoadedUrl());
        Phone.back();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof SupportView, 5000));

        Phone.tap("DISCONNECT TOY");
        Phone.tap("Yes");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 10000));
        assertEquals("", AppUtils.getTeamSocketId());
        assertNull(CharacterManager.getInstance().getCurrentToy());
    }

    /**
     * Returns the text of the view found by id; the cast fails if that view is not a TextView.
     */
    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }
}
