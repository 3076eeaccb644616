package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

/**
 * The turn-on help opens from the turn-on screen, its troubleshooting page
 * loads in the web screen, and back returns, page by page, to the turn-on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnOnHelpViewTest {

    @Test
    public void helpAndItsTroubleshootingPageOpenAndReturn() throws Exception {
        Phone.launch();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 20000));
        Phone.tap("helpButton");
        assertTrue(Phone.screen() instanceof TurnOnHelpView);

        Phone.tap("troubleshootingButton");
        assertTrue(Phone.screen() instanceof TermsWebView);
        WebView page = (WebView) Phone.find("termsWebView");
        assertEquals("https://support.example/category/troubleshooting", shadowOf(page).getLastLoadedUrl());

        Phone.back();
        assertTrue(Phone.screen() instanceof TurnOnHelpView);
        Phone.tap("backButton");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 2000));
    }
}
