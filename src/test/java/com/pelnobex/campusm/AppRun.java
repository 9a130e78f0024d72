/*
 * Test helpers that start the app against a local CalendarServer and read the week view back.
 * prepare must run before start: it replaces the shared server and data copy, points baseURL and
 * every ssoHost at that server, and may store credentials. After start, the readers (week, title,
 * rows, shownList) inspect the live views. Background threads only reach the UI once the main
 * looper idles, so every wait goes through waitFor, which idles it between polls.
 */
package com.pelnobex.campusm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.fragment.CalendarDates;
import com.pelnobex.campusm.util.CalendarHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import calendarserver.CalendarServer;

/**
 * Starts the app as a person would: the stand-in calendar server on a free port with a copy of
 * its data file, the settings pointed at it, then FragmentHolder built and resumed under
 * Robolectric. Background threads post to the main looper, so waits idle it while they work.
 */
public class AppRun {
    /**
     * Static, so each prepare stops the previous test's server before starting its own.
     */
    public static CalendarServer server;
    public static Path data;

    /** The app with a fresh server and data; credentials stored for "CAL" and "TT" when given. */
    public static cmApp prepare(String username, String password) throws Exception {
        if (server != null)
            server.stop();
        // Tests edit or append to this copy, which leaves the checked-in data file unchanged.
        data = Files.createTempFile("calendar-data", ".properties");
        // REPLACE_EXISTING is needed because createTempFile has already made the target file.
        Files.copy(Paths.get("stubs/server/calendar-data.properties"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port, which server.port() then reports.
        server = CalendarServer.start(0, data.toString());
        // A zone where it is about noon, so no run crosses midnight (robolectric.properties gives
        // en-rGB, whose weeks start on Monday).
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+d",
                12 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour())));
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + server.port();
        app.defaults.setProperty("baseURL", base);
        // Every service's sign-in host points at the same server, so sign-in pages load from it
        // too.
        for (String name : app.defaults.stringPropertyNames())
            if (name.endsWith(".ssoHost"))
                app.defaults.setProperty(name, base);
        // A null username stores nothing, so the start has to prompt or sign in.
        if (username != null)
            for (String code : new String[]{"CAL", "TT"})
                app.getSharedPreferences("cmCredentials", Context.MODE_PRIVATE).edit()
                        .putString(code + ".username", username).putString(code + ".password", password).commit();
        return app;
    }

    /** Key of calType's week w weeks on. */
    public static String k(String calType, int w) {
        Calendar c = Calendar.getInstance();
        // The start of this week's Monday plus 7·w days; for example, w = 1 gives next Monday and
        // w = -1 the Monday before.
        c.setTime(CalendarHelper.getStartMonday(new Date())); c.add(Calendar.DATE, 7 * w);
        return calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(c.getTimeInMillis());
    }

    /** Posts form to the server's path; gives the Location's parameter, else the body. */
    public static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        // Redirects are not followed, so the Location header stays readable.
        c.setInstanceFollowRedirects(false); c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes());
        String loc = c.getHeaderField("Location");
        // Takes everything after the first '='; for example, a Location ending "?x=abc" gives
        // "abc". Without a Location, the body is read instead.
        return loc != null ? loc.substring(loc.indexOf('=') + 1) : new String(c.getInputStream().readAllBytes());
    }

    public static ActivityController<FragmentHolder> start() {
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(FragmentHolder.class).setup();
    }

    /** Idles the main looper until condition holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs whatever the worker threads have posted, so the UI can change between checks.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try {
                // Sleeps briefly so worker threads get time before the next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static CalendarDates week(FragmentHolder holder) {
        // Gives the first CalendarDates the manager holds, or null before one is added.
        for (androidx.fragment.app.Fragment f : holder.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarDates)
                return (CalendarDates) f;
        return null;
    }

    /** The week title, or "" before the week view shows. */
    public static String title(FragmentHolder holder) {
        TextView title = holder.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    /** The shown list: every row's texts joined with " | ", one entry a row. */
    public static List<String> rows(FragmentHolder holder) {
        List<String> rows = new ArrayList<>();
        ListView list = shownList(holder);
        // Gives an empty list until the flipper's page has a list with an adapter.
        if (list == null || list.getAdapter() == null)
            return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView builds a fresh row for every position, so rows off the screen are
            // read too.
            texts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /** The list in the page that the week view's flipper shows. */
    public static ListView shownList(FragmentHolder holder) {
        android.widget.ViewFlipper flipper = holder.findViewById(R.id.viewFlipper);
        if (flipper == null || flipper.getCurrentView() == null)
            return null;
        return flipper.getCurrentView().findViewById(R.id.datelist);
    }

    /** Waits until the week view shows a title and a list with its seven day headers. */
    public static void waitForWeek(FragmentHolder holder) {
        // Seven day headers mean at least seven rows, and a hidden loading bar means the fetch has
        // finished.
        waitFor("the week", () -> !title(holder).isEmpty() && rows(holder).size() >= 7
                && holder.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
    }

    private static void texts(View v, StringBuilder out) {
        // Skips invisible or gone views together with all their children, so hidden fields never
        // show up in a row.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }
}
