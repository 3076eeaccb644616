/*
 * Launches the app, writes the bytes "old" to pack 101's thumbnail path, and calls
 * downloadThumbnails twice with one pack whose thumbnailHash is h2. Only the stored
 * ThumbnailHash-101 preference changes between the two calls.
 */
package com.draletix.mobile.toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.ContentPackManager;
import com.draletix.Pack;
import com.draletix.Preferences;
import com.draletix.mobile.ui.v3.views.TurnOnToyView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

/**
 * The thumbnails of the pack lists (Team Up, Hang Out, Fight Villains): one on disk is fetched
 * again when the server's hash differs from the one stored with it, and only then.
 */
@RunWith(RobolectricTestRunner.class)
public class ToyDeviceTest {

    @Test
    public void aThumbnailOnDiskIsFetchedAgainOnlyWhenItsHashChanged() throws Exception {
        Phone.launch();
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof TurnOnToyView, 20000));
        ArrayList<Pack> packs = new ArrayList<>();
        packs.add(Pack.fromJson(new JSONObject().put("id", "101").put("thumbnail", "packs/101/thumbnail.png")
                .put("thumbnailLarge", "false").put("thumbnailHash", "h2")));
        File png = new File(ContentPackManager.getThumbnailPngPath("101"));
        png.getParentFile().mkdirs();
        // The marker content lets a later read tell whether any download replaced the file.
        Files.write(png.toPath(), "old".getBytes());
        ToyDevice toy = new ToyDevice(new HashMap<String, String>());

        // The stored hash equals the pack's h2, so this call must leave the file as it is. The
        // fixed 1500 ms run gives a wrongly started download time to show up.
        Preferences.putString("ThumbnailHash-101", "h2");
        toy.downloadThumbnails(packs);
        Phone.run(1500);
        assertEquals("old", new String(Files.readAllBytes(png.toPath())));

        // The stale h1 differs from h2, so the file is fetched again. The stored hash then becomes
        // h2, which is what the wait polls for.
        Preferences.putString("ThumbnailHash-101", "h1");
        toy.downloadThumbnails(packs);
        assertTrue(Phone.runUntil(() -> Preferences.getString("ThumbnailHash-101").equals("h2"), 10000));
        assertNotEquals("old", new String(Files.readAllBytes(png.toPath())));
    }
}
