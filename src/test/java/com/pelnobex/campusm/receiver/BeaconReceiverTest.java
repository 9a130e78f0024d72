/*
 * Loads today's week with two events starting five minutes ahead, then waits for the check-in
 * alarms that load schedules. It fires them through the shadow AlarmManager and presses actions on
 * notification 9920, then checks the attendance_queue table and the notifications left behind. The
 * touchpoint test sends its broadcast directly and follows the started FragmentHolder to the map
 * page. app and start are set per test, by loadWeek or prepare.
 */
package com.pelnobex.campusm.receiver;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.pelnobex.campusm.AppRun;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Check-in reminders set by loading a week, their prompt 9920 and its actions as Android
 * delivers them to the manifest's BeaconReceiver, and the touchpoint broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverTest {
    cmApp app;
    /**
     * The shared start minute of both events, used both for the HH:mm text and for the expected
     * epoch times.
     */
    LocalDateTime start;

    /**
     * Today gets EV-9001 (starts soon, window open) and EV-9002 (starts soon, window closed); the
     * week is loaded. With atm2, the reminders come from ATM2 alone, without menu item AM.
     */
    void loadWeek(boolean atm2) throws Exception {
        app = AppRun.prepare("student", "secret");
        if (atm2) {
            app.db.delete("menu_items", "code = 'AM'", null);
            app.ATM2_ENABLED = true;
        }
        // Seconds and nanos are cleared so the written minute and the expected time agree; at
        // 10:17:42, start is 10:22:00, written as 10:22.
        start = LocalDateTime.now().plusMinutes(5).withSecond(0).withNano(0);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("HH:mm");
        String s = start.format(f), rest = "|Lecture|CS3001|Dr Grace Hopper|g.hopper@bigskyu.example|";
        // Appended after a leading newline. EV-9001 lasts 30 minutes and EV-9002 only 5, and the
        // two also differ in title and locCode (LT1 and LAB2).
        Files.writeString(AppRun.data, "\nevent.90=TT|0|" + s + "|" + start.plusMinutes(30).format(f) + "|EV-9001|Compilers" + rest + "LT1|||||\n"
                + "event.91=TT|0|" + s + "|" + start.plusMinutes(5).format(f) + "|EV-9002|Ethics" + rest + "LAB2|||||\n", StandardOpenOption.APPEND);
        FragmentHolder holder = AppRun.start().get();
        AppRun.waitForWeek(holder);
        AppRun.week(holder).refreshCurrentWeek(); // pull to refresh loads the week from the service
        // alarm() gives null until an alarm carries that eventRef, so this waits until both exist.
        AppRun.waitFor("reminders", () -> alarm("EV-9001") != null && alarm("EV-9002") != null);
    }

    PendingIntent alarm(String ref) {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Picks the first scheduled alarm whose saved intent has EXTRA_EVENT_REF equal to ref; if
        // none matches, the result is null and press() fails on send().
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (ref.equals(shadowOf(a.operation).getSavedIntent().getStringExtra(BeaconReceiver.EXTRA_EVENT_REF)))
                return a.operation;
        return null;
    }

    ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires ref's reminder and presses the prompt's action called title. */
    void press(String ref, String title) throws Exception {
        // send() delivers the reminder; idling the main looper lets it run and post prompt 9920
        // before the prompt is read.
        alarm(ref).send();
        ShadowLooper.idleMainLooper();
        Notification prompt = nm().getNotification(9920);
        assertNotNull(prompt);
        assertEquals("Check in", prompt.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, prompt.actions.length);
        assertEquals("Check in", prompt.actions[0].title.toString());
        assertEquals("Not now", prompt.actions[1].title.toString());
        // Sends every action whose title matches, so a title not on the prompt presses nothing.
        for (Notification.Action a : prompt.actions)
            if (a.title.toString().equals(title))
                a.actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    int rows(String ref) {
        // The cursor is closed by try-with-resources even when getCount throws.
        try (Cursor c = app.db.rawQuery("SELECT * FROM attendance_queue WHERE eventRef = ?", new String[]{ref})) {
            return c.getCount();
        }
    }

    @Test
    public void checkInStoresQueueRowOrTellsWindowClosed() throws Exception {
        loadWeek(false);
        press("EV-9001", "Check in");
        AppRun.waitFor("the queue row", () -> rows("EV-9001") == 1);
        assertNull(nm().getNotification(9920));
        // Start in epoch ms for the default zone; the expected end is t0 + 1800000, the 30 minutes
        // of EV-9001.
        long t0 = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try (Cursor c = app.db.rawQuery("SELECT personId, orgCode, locCode, eventStart, eventEnd, eventDesc, locDesc, className, userInitiated"
                + " FROM attendance_queue WHERE eventRef = 'EV-9001'", null)) {
            assertTrue(c.moveToFirst());
            // P1001, BSU and Lecture Theatre 1 are not in the event line written here. The row
            // records userInitiated as 1.
            assertEquals("P1001|BSU|LT1|" + t0 + "|" + (t0 + 1800000) + "|Compilers|Lecture Theatre 1|Compilers|1",
                    String.join("|", c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getString(5), c.getString(6), c.getString(7), c.getString(8)));
        }

        press("EV-9002", "Check in");
        Notification closed = nm().getNotification(9920);
        assertNotNull(closed);
        // The expected title keeps two spaces before Ethics, so any change to that text fails
        // here.
        assertEquals("Check-in window closed for  Ethics", closed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, rows("EV-9002"));
    }

    @Test
    public void notNowCancelsPromptSetByATM2() throws Exception {
        // ATM2 is enabled and menu item AM deleted, yet the reminders still appear. Not now must
        // leave neither a prompt nor a queue row.
        loadWeek(true);
        press("EV-9001", "Not now");
        assertNull(nm().getNotification(9920));
        assertEquals(0, rows("EV-9001"));
    }

    @Test
    public void touchpointOpensMapOfLocation() throws Exception {
        app = AppRun.prepare("student", "secret");
        // An explicit Intent naming BeaconReceiver, so it reaches the manifest's receiver without
        // any registration in the test.
        app.sendBroadcast(new Intent(app, BeaconReceiver.class).setAction(BeaconReceiver.ACTION_TOUCHPOINT)
                .putExtra(BeaconReceiver.EXTRA_LOC_REF, "LT1"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FragmentHolder.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a new FragmentHolder to see which page it opens.
        FragmentHolder holder = Robolectric.buildActivity(FragmentHolder.class, started).setup().get();
        AppRun.waitFor("the map page", () -> holder.findViewById(R.id.tvMapPosCode) != null);
        String shown = ((TextView) holder.findViewById(R.id.tvMapPosCode)).getText() + " "
                + ((TextView) holder.findViewById(R.id.tvMapMapCode)).getText();
        // The broadcast carried only LT1, yet the page must also show MAP-A.
        assertTrue(shown, shown.contains("LT1") && shown.contains("MAP-A"));
    }
}
