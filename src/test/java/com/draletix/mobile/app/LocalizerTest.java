package com.draletix.mobile.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draletix.mobile.ui.v3.views.TurnOnToyView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

/**
 * With no language saved, the device's language picks the app's strings (here
 * the quit prompt, from the bundled German localizations).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {

    @Test
    public void theDeviceLanguagePicksTheStrings() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        Phone.launch();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 20000));
        Phone.back();
        assertNotNull(Phone.find("Möchtest du die App wirklich beenden?"));
    }
}
