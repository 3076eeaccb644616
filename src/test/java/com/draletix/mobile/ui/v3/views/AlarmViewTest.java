package com.draletix.mobile.ui.v3.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.draletix.Profile;
import com.draletix.ToyMessenger.MessageType;
import com.draletix.mobile.app.CharacterManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import toy.ToyStandIn;

/** Job: the wake alarm (time, AM/PM, enable, repeat days) set on the alarm screen, saved to the toy and its profile. */
@RunWith(RobolectricTestRunner.class)
public class AlarmViewTest {

    private static final String SET = "{\"ALARM_TIME_alarm.wake\":\"19:30\",\"REPEAT_DAYS_alarm.wake\":\"[2,6]\","
            + "\"SCHEDULED_ALARMS\":\"alarm.wake\"}";

    @Test
    public void setsAWakeAlarmOnTheToyAndInItsProfileThenTurnsItOff() throws Exception {
        ToyStandIn toy = new ToyStandIn("TOY-0016");
        Phone.setUpToy(toy);
        Phone.putOffWatchWithMe();

        Phone.tap("alarmLabel");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof AlarmView, 15000));
        Phone.tap("enableAlarmSwitch");
        turn("wheelOne", 6);
        turn("wheelTwo", 30);
        Phone.tap("PM");
        Phone.tap("repeatSwitch");
        Phone.tap("MON");
        Phone.tap("FRI");
        Phone.tap("SAVE");
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 10000));
        assertEquals(List.of(SET), toy.received(MessageType.SET_ALARM));
        Profile profile = CharacterManager.getInstance().getCurrentToy().getProfile();
        assertEquals("19:30", profile.getString("ALARM_TIME_alarm.wake"));
        assertEquals("[2,6]", profile.getString("REPEAT_DAYS_alarm.wake"));
        assertEquals("alarm.wake", profile.getString("SCHEDULED_ALARMS"));

        // opened again it shows the alarm saved (7:30 PM, Monday and Friday): saved as it is, the same goes out
        Phone.tap("alarmLabel");
        assertTrue(((CompoundButton) Phone.find("enableAlarmSwitch")).isChecked());
        Phone.tap("SAVE");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.SET_ALARM).size() == 2, 10000));
        assertEquals(SET, toy.received(MessageType.SET_ALARM).get(1));

        // switched off: the toy gets the list of alarms without it
        assertTrue(Phone.runUntil(() -> Phone.screen() instanceof DashboardView, 10000));
        Phone.tap("alarmLabel");
        Phone.tap("enableAlarmSwitch");
        assertTrue(Phone.runUntil(() -> toy.received(MessageType.SET_ALARM).size() == 3, 10000));
        assertEquals("{\"SCHEDULED_ALARMS\":\"\"}", toy.received(MessageType.SET_ALARM).get(2));
        assertTrue(Phone.runUntil(() -> "".equals(profile.getString("SCHEDULED_ALARMS")), 5000));
    }

    /** The wheel turned by a finger to its first row, then up to row index (three rows show). */
    private static void turn(String id, int index) {
        Phone.drag(id, 0, 100 / 3f);
        Phone.drag(id, 0, -index / 3f);
    }
}
