/*
 * Before each test it prepares a fresh server, moves Project Work to today with empty location
 * fields, starts the activity and waits for the week. open finds a row by its text, taps it the
 * way a person would, and waits for CalendarDetail to fill flContainer; back returns to the week,
 * so one test can open several events in turn. The tests check field texts and which rows are
 * hidden, the intents for calendar insert, email, dial and SMS, the map's two outcomes, and
 * opening by database id.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnobex.campusm.AppRun;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The event detail as the week view opens it (a tapped row), and once by database id. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDetailTest {
    cmApp app;
    FragmentHolder holder;

    @Before
    public void start() throws Exception {
        // A fresh prepare per test means one test's edits to the data file never reach the next.
        app = AppRun.prepare("student", "secret");
        // Project Work (empty contact, phone and location; no desc2) moves to today.
        Files.writeString(AppRun.data, Files.readString(AppRun.data)
                .replace("event.10=TT|2|09:00|12:00|EV-1010|Project Work|Studio|", "event.10=TT|0|11:00|12:00|EV-1010|Project Work||"));
        // The data edit comes first, because the week is fetched while the activity starts.
        holder = AppRun.start().get();
        AppRun.waitForWeek(holder);
    }

    /** Taps the week row holding text as a person does; gives the detail page shown. */
    View open(String text) {
        // If several rows match, the last one is tapped, since pos keeps being overwritten.
        List<String> rows = AppRun.rows(holder);
        int pos = -1;
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(text)) pos = i;
        // On failure, the message lists every row that was shown.
        assertTrue(String.join("\n", rows), pos >= 0);
        ListView list = AppRun.shownList(holder);
        // The row's position doubles as its id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // The detail's view is built later on the main looper, hence the wait.
        AppRun.waitFor("the detail", () -> detail() != null && detail().getView() != null);
        return detail().getView();
    }

    CalendarDetail detail() {
        // Only the fragment in flContainer counts; anything else there gives null.
        Object f = holder.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        return f instanceof CalendarDetail ? (CalendarDetail) f : null;
    }

    void back() {
        holder.getOnBackPressedDispatcher().onBackPressed();
        // Waiting for the week again keeps the next open from reading a half-built list.
        AppRun.waitForWeek(holder);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * For example, today(13) is 13:00:00.000 today in the default zone that prepare set.
     */
    static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void showsTheFieldsAndHidesEmptyRows() {
        View v = open("09:00 - 10:00 | Software Engineering");
        assertEquals("Software Engineering", text(v, R.id.tvHeading));
        assertEquals("Lecture, CS2001", text(v, R.id.tvSubHeading));
        assertEquals("09:00 - 10:00", text(v, R.id.tvTime));
        // Software Engineering is on today, so the date shown is today's.
        assertEquals(app.getDateFormat("dateFormat", new Date(), app), text(v, R.id.tvDate));
        assertEquals("Dr Ada Byron", text(v, R.id.tvLecturerName));
        assertEquals("a.byron@bigskyu.example", text(v, R.id.tvCalendarEmail));
        assertEquals("Main Building, North Campus, BS1 1AA", text(v, R.id.tvLocationName));
        assertEquals("01632 960001", text(v, R.id.tvCalendarPhone));
        for (int id : new int[]{R.id.contactContainer, R.id.llCalendarEmail, R.id.llCalendarPhone, R.id.llCalendarMap})
            assertTrue(shown(v, id));
        back();
        // Project Work's contact, phone and location are empty, so their rows must be GONE.
        v = open("Project Work");
        assertEquals("CS2099", text(v, R.id.tvSubHeading));
        for (int id : new int[]{R.id.contactContainer, R.id.llCalendarPhone, R.id.llCalendarMap})
            assertEquals(View.GONE, v.findViewById(id).getVisibility());
    }

    @Test
    public void addToCalendarStartsTheInsertOnlyWhenSetToY() {
        View v = open("13:00 - 15:00 | Databases");
        v.findViewById(R.id.llAddToCalendar).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only newer
        // intents.
        Intent i = Shadows.shadowOf(holder).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, i.getData());
        assertEquals("Databases", i.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Mr Ted Codd", i.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Computing Centre", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The begin and end extras are today's 13:00 and 15:00 in milliseconds.
        assertEquals(today(13), i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(today(15), i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        back();
        // The setting is read when the detail opens, so it only affects the second open.
        app.defaults.setProperty("showAddToCalendar", "N");
        v = open("13:00 - 15:00 | Databases");
        assertEquals(View.GONE, v.findViewById(R.id.llAddToCalendarContainer).getVisibility());
    }

    @Test
    public void emailDialAndSmsStartTheirIntents() {
        View v = open("09:00 - 10:00 | Software Engineering");
        v.findViewById(R.id.llCalendarEmail).performClick();
        Intent i = Shadows.shadowOf(holder).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/plain", i.getType());
        assertArrayEquals(new String[]{"a.byron@bigskyu.example"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        v.findViewById(R.id.llCalendarPhone).performClick();
        i = Shadows.shadowOf(holder).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        // The number is used as it is, space included, after the "tel:" scheme.
        assertEquals("tel:01632 960001", i.getDataString());
        v.findViewById(R.id.ibSMS).performClick();
        i = Shadows.shadowOf(holder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("sms:01632 960001", i.getDataString());
        assertEquals("01632 960001", i.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void mapOpensAKnownLocationAndToastsAnUnknownOne() {
        View v = open("16:00 - 17:00 | Networks");
        assertEquals("Old Library, South Campus", text(v, R.id.tvLocationName));
        v.findViewById(R.id.llCalendarMap).performClick();
        // An unknown location gives a toast and leaves the detail in place.
        assertEquals("Couldn't find this location", ShadowToast.getTextOfLatestToast());
        back();
        open("13:00 - 15:00 | Databases").findViewById(R.id.llCalendarMap).performClick();
        // A known location replaces the detail with MapPageFragment, whose arguments carry its
        // codes.
        AppRun.waitFor("the map page", () -> holder.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof MapPageFragment);
        Bundle args = holder.getSupportFragmentManager().findFragmentById(R.id.flContainer).getArguments();
        assertEquals("LAB2", args.getString("posCode"));
        assertEquals("MAP-B", args.getString("mapCode"));
    }

    @Test
    public void opensTheEventStoredUnderItsDatabaseId() {
        CalendarItem item = null;
        // Looks for EV-1007 in every cached list; the list holding it goes to saveCalItemsState
        // before its id is read, since the detail looks the event up by that id.
        for (Map.Entry<String, ArrayList<CalendarItem>> e : app.calendarItems.entrySet())
            for (CalendarItem c : e.getValue())
                if (c.getEventRef().equals("EV-1007")) {
                    app.saveCalItemsState(e.getKey());
                    item = c;
                }
        Bundle args = new Bundle();
        args.putInt(CalendarDetail.ARG_CALENDAR_ID, item.getId());
        // Goes straight to the detail with only the id, with no row tapped.
        holder.navigate(FragmentHolder.PAGE_CALENDAR_DETAIL, new CalendarDetail(), args);
        AppRun.waitFor("the detail", () -> detail() != null && detail().getView() != null);
        View v = detail().getView();
        assertEquals("Databases", text(v, R.id.tvHeading));
        assertEquals("Practical, CS2002", text(v, R.id.tvSubHeading));
        assertEquals("13:00 - 15:00", text(v, R.id.tvTime));
        assertEquals("01632 960002", text(v, R.id.tvCalendarPhone));
    }
}
