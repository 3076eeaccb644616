package toyhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.draletix.AlarmManager;
import com.draletix.ContentPackManager;
import com.draletix.Pack;
import com.draletix.PackDownloadTask;
import com.draletix.Preferences;
import com.draletix.activity2.ActivityManager2;
import com.draletix.http.ServerApi;
import com.draletix.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Rules under the toy-side jobs (ToySideTest), through the example host: when a content pack is
 * fetched, which of its files are kept and when it counts as new, how many files one zip request names, that a script's
 * POST is sent, which alarms the toy keeps listed and the day a repeating alarm fires next.
 */
@RunWith(RobolectricTestRunner.class)
public class ToyRulesTest {

    @Test
    public void packIsFetchedWhenOutdatedAndKeepsItsUnchangedFiles() throws Exception {
        ToyHost.get().pack("101");
        Pack v1 = Pack.fromJson(new JSONObject().put("id", "101").put("versionId", "1"));
        File db = new File(ContentPackManager.getDatabasePathFor("101", "1"));
        File sound = new File(ContentPackManager.getPacksAudioDirectory(), "hello.mp3");
        assertFalse(ContentPackManager.isPackOutdated(v1));
        File db2 = new File(ContentPackManager.getDatabasePathFor("101", "2"));
        db2.getParentFile().mkdirs();
        db2.createNewFile();
        assertTrue(ContentPackManager.isPackOutdated(Pack.fromJson(new JSONObject().put("id", "101").put("versionId", "2"))));
        ContentPackManager.deleteDirectory(db2.getParent());
        File away = new File(db.getPath() + ".away");
        assertTrue(db.renameTo(away));
        assertTrue(ContentPackManager.isPackOutdated(v1));
        assertTrue(away.renameTo(db));

        // up to date: nothing is fetched (the sound, removed, stays away)
        assertTrue(sound.delete());
        assertTrue(new PackDownloadTask(v1).call());
        assertFalse(sound.exists());

        // from version 0 with the database unchanged and the sound changed, then the other way
        Map<String, String> hashes = new HashMap<>();
        JSONArray files = new JSONObject(ContentPackManager.readPackSnapshot("101")).getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            hashes.put(files.getJSONObject(i).getString("name"), files.getJSONObject(i).getString("hash"));
        }
        Files.write(sound.toPath(), "old sound".getBytes());
        updateFromVersion0(v1, hashes.get("activities.sqlite"));
        assertEquals("version 0's", new String(Files.readAllBytes(db.toPath())));
        assertEquals(hashes.get("hello.mp3"), AppUtils.sha1OfFile(sound.getPath()));
        assertEquals("1", ContentPackManager.getPacksJson().optString("101"));
        assertFalse(new File(ContentPackManager.getPackDirectory("101", "0")).exists());

        assertTrue(sound.setLastModified(1000));
        updateFromVersion0(v1, "changed");
        assertEquals(hashes.get("activities.sqlite"), AppUtils.sha1OfFile(db.getPath()));
        assertEquals(1000, sound.lastModified());

        // from version 0 with every file unchanged: nothing is fetched, and version 1 is recorded
        updateFromVersion0(v1, hashes.get("activities.sqlite"));
        assertEquals("1", ContentPackManager.getPacksJson().optString("101"));
        assertFalse(new File(ContentPackManager.getPackDirectory("101", "0")).exists());
    }

    /** Pack 101 as version 0 left it (its database's hash given), then brought to version 1. */
    private static void updateFromVersion0(Pack v1, String dbHash) throws Exception {
        File old = new File(ContentPackManager.getPackDirectory("101", "0"));
        old.mkdirs();
        Files.write(new File(old, "activities.sqlite").toPath(), "version 0's".getBytes());
        ContentPackManager.writeSnapshot("101", new JSONObject().put("id", 0).put("files", new JSONArray()
                .put(new JSONObject().put("name", "activities.sqlite").put("hash", dbHash))).toString());
        ContentPackManager.getPacksJson().put("101", "0");
        ContentPackManager.deleteDirectory(ContentPackManager.getPackDirectory("101", "1"));
        assertTrue(new PackDownloadTask(v1).call());
    }

    @Test
    public void newPackWhoseFilesFailStaysOffTheNewPacksList() throws Exception {
        // pack 101 as if never fetched, and its zip can't be saved: a folder stands at its path
        ToyHost.get().pack("101");
        ActivityManager2.getInstance().clearNewPacksList();
        ContentPackManager.writeSnapshot("101", "");
        assertTrue(new File(ContentPackManager.getZipDownloadPath("101") + ".zip").mkdirs());
        assertTrue(new PackDownloadTask(Pack.fromJson(new JSONObject().put("id", "101").put("versionId", "1"))).call());
        assertNull(ActivityManager2.getInstance().getNewPacksJson());
    }

    @Test
    public void zipRequestNamesAtMostFiftyFilesAndLeavesTheRestPending() throws Exception {
        ToyHost.get();
        ArrayList<Map<String, String>> files = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            Map<String, String> file = new HashMap<>();
            file.put("name", "f" + i + ".png");
            file.put("location", "packs/101/1/f" + i + ".png");
            files.add(file);
        }
        ArrayList<Map<String, String>> requested = new ArrayList<>();
        String url = ContentPackManager.buildZipUrl(files, requested);
        assertEquals(50, url.split("files\\[\\]=").length - 1);
        assertTrue(url.endsWith("f49.png"));
        assertEquals(files.subList(0, 50), requested);
    }

    @Test
    public void scriptPostIsSent() throws Exception {
        ToyHost.get();
        // what an activity script's httpPost calls
        assertEquals("OK", ServerApi.sendRequest("POST", AppUtils.SERVER_URL + "/test", "Content-Type:text/plain", "hello"));
    }

    @Test
    public void repeatingAlarmFiresOnTheNextOfItsDays() throws Exception {
        ToyHost.get();
        // day[n]: the day of the week n days from today
        int[] day = new int[7];
        for (int n = 0; n < 7; n++) {
            day[n] = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + n - 1) % 7 + 1;
        }
        // 00:00 has passed today: today's day means next week's
        assertEquals(7, daysAhead("[" + day[0] + "]"));
        assertEquals(6, daysAhead("[" + day[6] + "]"));
        // the nearest of days not in order (on any weekday one of the two depends on it)
        assertEquals(1, daysAhead("[" + day[2] + "," + day[1] + "]"));
        assertEquals(2, daysAhead("[" + day[3] + "," + day[2] + "]"));
    }

    @Test
    public void alarmListHoldsAHandleThatBeginsAnother() throws Exception {
        ToyHost.get();
        AlarmManager.scheduleAlarm("alarm.rules10", "00:00", null);
        AlarmManager.scheduleAlarm("alarm.rules1", "00:00", null);
        assertTrue(Arrays.asList(Preferences.getString(AlarmManager.SCHEDULED_ALARMS_KEY).split(",")).contains("alarm.rules1"));
    }

    /** The days from today to the alarm the toy sets for 00:00 on the given days. */
    private static long daysAhead(String days) {
        AlarmManager.scheduleAlarm("alarm.rules", "00:00", days);
        android.app.AlarmManager system = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(system).peekNextScheduledAlarm();
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), ZoneId.systemDefault());
        assertEquals(LocalTime.MIDNIGHT, at.toLocalTime());
        return ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate());
    }
}
