/*
 * Checks the first start from end to end: stored credentials, an event appended to the server
 * data, then the week title, the row contents, the order within a day and the action bar title.
 */
package com.pelnobex.campusm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnobex.campusm.AppRun;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.CalendarDates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;

/**
 * The start as the README runs it: no calendar root is stored yet, so the background retrieval
 * fetches the views and weeks, and the week view of the first root then shows this week.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsThisWeeksEventsFromTheServer() throws Exception {
        cmApp app = AppRun.prepare("student", "secret");
        // Served after today's other events, it is shown first: each day's events are in order.
        Files.writeString(AppRun.data, "\nevent.99=TT|0|07:00|08:00|EV-0999|Early Seminar||||||||||\n", StandardOpenOption.APPEND);
        FragmentHolder holder = AppRun.start().get();
        AppRun.waitForWeek(holder);

        CalendarDates week = AppRun.week(holder);
        Date monday = week.getStartMonday(new Date());
        // The title's end date is one day (86,400,000 ms) before what getEndSunday returns.
        Date sunday = new Date(week.getEndSunday(monday).getTime() - 86400000);
        assertEquals(app.getDateFormat("dateFormat", monday, app) + " - " + app.getDateFormat("dateFormat", sunday, app), AppRun.title(holder));
        List<String> rows = AppRun.rows(holder);
        String all = String.join("\n", rows);
        assertTrue(all, all.contains("09:00 - 10:00 | Software Engineering"));
        assertTrue(all, all.contains("Databases") && all.contains("Networks"));
        // Early Seminar was appended last, so appearing first shows the rows are ordered by start
        // time, not by the order the server sent them.
        assertTrue(all, all.indexOf("07:00 - 08:00 | Early Seminar") < all.indexOf("09:00 - 10:00 | Software Engineering"));
        assertEquals("Timetable", holder.getSupportActionBar().getTitle());
    }
}
