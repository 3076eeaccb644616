package toyhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draletix.ToyMessenger.MessageType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The toy-side jobs through the example host (stubs/toyhost), which plays the toy's program: the
 * toy's own code runs each job on the input given, against the server stand-in and pack 101 of
 * its data. (Joining Wi-Fi is in ToyWifiTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ToySideTest {

    @Test
    public void messageFromThePhoneIsDispatchedAndAnswered() throws Exception {
        List<JSONObject> answers = ToyHost.get().message("{\"OP\":" + MessageType.GET_BATTERY_STATUS.ordinal() + "}");
        String battery = null;
        for (JSONObject answer : answers) {
            if (answer.getInt("OP") == MessageType.BATTERY_STATUS.ordinal()) {
                battery = answer.getString("DT");
            }
        }
        assertNotNull(answers.toString(), battery);
        assertEquals(0.8, new JSONObject(battery).getDouble("PER"), 0.001);
    }

    @Test
    public void packActivityRunsToItsEnd() throws Exception {
        // pack 101's script: animate("EYES", "1"); say("hello"); listenFor(["yes", "no"], "2");
        // animate("EYES", "0"); logPackCompletion();  (the recognizer stand-in hears no match)
        List<String> told = ToyHost.get().activity("hello");
        int start = told.indexOf("setState EYES 1");
        assertTrue(told.toString(), start >= 0);
        assertEquals(Arrays.asList("setState EYES 1", "speaker hello.mp3", "showListening", "hideListening", "setState EYES 0"),
                told.subList(start, start + 5));
    }

    @Test
    public void alarmIsScheduledAndFiredAtItsTime() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 5);
        String time = new SimpleDateFormat("HH:mm").format(at.getTime());
        List<String> result = ToyHost.get().alarm("alarm.wake", time);
        assertEquals("fired " + time, result.get(0));
        assertTrue(result.toString(), result.contains("setState ALARM 1"));
    }

    @Test
    public void contentPackIsSyncedAndDownloaded() throws Exception {
        assertEquals(Arrays.asList("activitypacks/101/1/activities.sqlite", "packsaudio/hello.mp3"), ToyHost.get().pack("101"));
    }

    @Test
    public void packSoundIsPlayed() throws Exception {
        assertTrue(ToyHost.get().sound("hello").endsWith("/packsaudio/hello.mp3"));
    }

    @Test
    public void voiceServiceLinkIsRedeemed() throws Exception {
        String code = "code-" + UUID.randomUUID();
        assertEquals("AVS_ENABLED", ToyHost.get().avs(code));
        // the same code again: the service refuses it, though the toy still holds a token
        assertEquals("ENABLE_AVS_FAILED", ToyHost.get().avs(code));
    }
}
