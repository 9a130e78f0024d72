/*
 * Drives the calendar week page of FragmentHolder under Robolectric. Each test starts the activity
 * through AppRun and waits for its week to load. It then works the next and previous buttons, the
 * date menu, the pull gesture, a list row or a recreate. It checks the title, the row texts, the
 * last-updated label and where the detail opens. The fields app, ctl and h are shared by all
 * helpers, so h must be reassigned whenever the page is reopened. Helpers such as shows poll with
 * AppRun.waitFor until the page matches, so the checks after them see a finished load.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.AppRun;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The week view from the start (FragmentHolder) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarWeekTest.RealFlipper.class)
public class CalendarWeekTest {
    /** Robolectric's ViewAnimator shadow loses the shown page when one is removed; this runs the real one. */
    @Implements(android.widget.ViewAnimator.class)
    public static class RealFlipper extends ShadowViewGroup {
    }

    cmApp app;
    /**
     * Kept so recreatedActivityKeepsTheWeek can recreate the activity that open() started last.
     */
    ActivityController<FragmentHolder> ctl;
    FragmentHolder h;

    @Before
    public void start() throws Exception {
        app = AppRun.prepare("student", "secret");
        // One event only in last week, one only in next week.
        Files.writeString(AppRun.data, Files.readString(AppRun.data)
                + "\nevent.91=TT|-7|08:00|08:30|EV-91|Last Week Talk|Talk|X1|||||||"
                + "\nevent.92=TT|7|08:00|08:30|EV-92|Next Week Talk|Talk|X1|||||||\n");
        // The two appended lines use the event.N format with day offsets -7 and 7. Each therefore
        // falls on today's weekday one week back or one week ahead, and never in this week. Adding
        // them before open() lets the very first load include them.
        h = open();
    }

    /**
     * Returns a new FragmentHolder only once its week has loaded; callers assign it to h, because
     * every helper below reads h.
     */
    FragmentHolder open() {
        // Overwriting ctl means a later recreate() acts on this newest activity.
        ctl = AppRun.start();
        FragmentHolder f = ctl.get();
        AppRun.waitForWeek(f);
        return f;
    }

    /** The title of the week holding today + days. */
    String title(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Uses the week fragment of the current h. The first date is the Monday of the week
        // holding today plus days. The second is one day (86400000 ms) before what getEndSunday
        // gives for that Monday, and both are formatted with the app's dateFormat.
        CalendarDates w = AppRun.week(h);
        Date m = w.getStartMonday(c.getTime());
        return app.getDateFormat("dateFormat", m, app) + " - "
                + app.getDateFormat("dateFormat", new Date(w.getEndSunday(m).getTime() - 86400000), app);
    }

    /** Waits until the week titled title shows text and loading has ended. */
    void shows(String title, String text) {
        // All three must hold at once: the title, a row containing text, and a gone pbLoading bar.
        // A page still showing the old week, or still spinning, does not pass.
        AppRun.waitFor(title + " with " + text, () -> AppRun.title(h).equals(title) && all().contains(text)
                && h.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
    }

    String all() {
        // Joining every row lets contains() search the whole week, and an assertion message then
        // prints all of it.
        return String.join("\n", AppRun.rows(h));
    }

    String updated() {
        // The tests expect "just now" here after a load and "never" when the week was never
        // loaded.
        return ((TextView) h.findViewById(R.id.lastudatedtext)).getText().toString();
    }

    void edit(String from, String to) throws Exception {
        // The new text reaches the page only through a later request, as the pull tests show.
        Files.writeString(AppRun.data, Files.readString(AppRun.data).replace(from, to));
    }

    void offline() {
        // With no active network in the shadow ConnectivityManager, the rest of the test runs
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void click(int id) {
        h.findViewById(id).performClick();
    }

    @Test
    public void opensTodaysWeekFromCacheOrServer() throws Exception {
        // The first load must show today's Software Engineering row, stamped "just now".
        shows(title(0), "09:00 - 10:00 | Software Engineering");
        assertEquals("just now", updated());
        // Loaded since start: a new week view takes the cache, not the changed server data.
        edit("EV-1006|Software Engineering", "EV-1006|Compilers");
        h = open();
        assertFalse(all(), all().contains("Compilers"));
        // Cached before this start, but offline: still the cache.
        app.startupTime = System.currentTimeMillis() / 1000 + 60;
        // This follows startupTime being set to the current time plus 60 s (seconds, hence the
        // /1000), so the cache counts as older than this start. Only the missing network keeps the
        // page on it.
        offline();
        h = open();
        assertTrue(all(), all().contains("Software Engineering") && !all().contains("Compilers"));
        assertEquals("just now", updated());
        // Never loaded (the server is gone too): an empty week marked "never".
        AppRun.server.stop();
        // Clearing both the items and their load times leaves no cache, and the server is stopped,
        // so nothing can fill the week.
        app.calendarItems.clear();
        app.calendarItemsLUD.clear();
        h = open();
        assertEquals(title(0), AppRun.title(h));
        assertEquals("never", updated());
        // The empty week still lists 7 rows.
        assertEquals(7, AppRun.rows(h).size());
    }

    @Test
    public void previousAndNextWeekButtons() {
        // Next, previous, previous walks the title through +7, 0 and -7 days. Each neighbouring
        // week must show only its own talk.
        click(R.id.next);
        shows(title(7), "08:00 - 08:30 | Next Week Talk");
        assertFalse(all().contains("Last Week Talk"));
        click(R.id.pre);
        shows(title(0), "16:00 - 17:00 | Networks");
        click(R.id.pre);
        shows(title(-7), "08:00 - 08:30 | Last Week Talk");
        assertFalse(all().contains("Next Week Talk"));
    }

    @Test
    public void goToDateShowsThePickedWeek() throws Exception {
        // Also after a load that ended in a fault.
        edit("# Rules", "rule.TT=FAULT|Down\n# Rules");
        // While rule.TT is FAULT, the pull's request gets a soap:Server fault with the text Down.
        // The test waits for the alert dialog that follows.
        pull();
        AppRun.waitFor("the fault", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Removing the rule lets the picked week load normally.
        edit("rule.TT=FAULT|Down\n", "");
        shadowOf(h).clickMenuItem(R.id.action_date);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 21);
        // Picks today plus 21 days and presses OK, so the week three ahead must be shown.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shows(title(21), "11:00 - 12:00 | Algorithms");
    }

    @Test
    public void pullToRefreshReloadsTheWeek() throws Exception {
        edit("EV-1006|Software Engineering", "EV-1006|Compilers");
        pull();
        // Compilers appearing proves the pull really went back to the server, rather than to the
        // cache.
        shows(title(0), "09:00 - 10:00 | Compilers");
        SwipeRefreshLayout srl = h.findViewById(R.id.srlRefresher);
        // Waited for separately, because shows() never looks at the refresher.
        AppRun.waitFor("the gesture's end", () -> !srl.isRefreshing());
        // Offline it only ends the gesture.
        edit("EV-1006|Compilers", "EV-1006|Parsing");
        offline();
        pull();
        AppRun.waitFor("the gesture's end", () -> !srl.isRefreshing());
        // Offline, the pull only stops the spinner: Parsing never arrives and Compilers stays.
        assertTrue(all(), all().contains("Compilers") && !all().contains("Parsing"));
    }

    @Test
    public void anAnswerAfterTheWeekChangedIsCachedUnderItsOwnWeek() throws Exception {
        // Signs in the way the app would. The session from /signin goes into cmCredentials. The
        // code from a response_type=code sign-in is traded at /oauth/token for a token stored as
        // ttUser's calendar accessToken.
        String in = "username=student&password=secret&return=http://x/done";
        app.getSharedPreferences("cmCredentials", 0).edit().putString("session", AppRun.post("/signin", in)).commit();
        // Splitting the JSON on quote marks makes element 3 the access token. For
        // {"access_token":"X",...} the pieces are "{", "access_token", ":", "X".
        app.dh.setToken("ttUser", "accessToken", "calendar", AppRun.post("/oauth/token", "grant_type=authorization_code&code="
                + AppRun.post("/signin", in + "&response_type=code")).split("\"")[3]);
        // The background refresh is done, so the pull's request is the only one at the server.
        AppRun.waitFor("the background refresh", () -> app.calendarItemsLUD.containsKey(AppRun.k("TT", 1)));
        // SOAP, then CMAUTH, OAuth and SSO (whose ssoHost goes before the accessType).
        for (String route : new String[]{"", "accessType=CMAUTH", "accessType=OAUTH", "ssoHost=" + app.defaults.getProperty("baseURL")}) {
            // Properties are set and never removed, so they pile up. The third pass overwrites
            // accessType with OAUTH, and the fourth adds ssoHost on top of it.
            if (!route.isEmpty())
                app.defaults.setProperty("service.TT." + route.split("=")[0], route.split("=")[1]);
            h = open();
            click(R.id.next);
            shows(title(7), "Next Week Talk");
            click(R.id.pre);
            shows(title(0), "Networks");
            // Taken before the pull, so a cached time at or after it can only come from this
            // pull's answer.
            long pulled = System.currentTimeMillis();
            // Holding AppRun.server's monitor keeps the request from entering the server's
            // synchronized data(). The request therefore waits in a calendarserver frame, which is
            // what the next wait looks for. Its answer arrives only after next has been clicked.
            synchronized (AppRun.server) {
                pull();
                AppRun.waitFor("the request", () -> Thread.getAllStackTraces().values().stream()
                        .anyMatch(t -> t.length > 0 && t[0].getClassName().startsWith("calendarserver")));
                // The week changes while the answer is held back, so the answer lands on a page
                // that now shows next week.
                click(R.id.next);
                shows(title(7), "Next Week Talk");
            }
            // This week's answer is cached, and its handler has ended (and posted what it posts).
            AppRun.waitFor(route + " answer", () -> app.calendarItemsLUD.get(AppRun.k("TT", 0)) >= pulled
                    && Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                    .noneMatch(t -> t.contains("fragment.CalendarDates") || t.contains("fragment.OAuthDatesListener")));
            // Runs whatever the finished handler posted to the main looper before the page is
            // checked.
            ShadowLooper.idleMainLooper();
            assertEquals(title(7), AppRun.title(h));
            // The late answer must neither switch the title back nor replace next week's rows; the
            // route names the failing pass.
            assertTrue(route, all().contains("Next Week Talk"));
        }
    }

    /** The pull gesture: the refresher spins and calls its registered listener. */
    void pull() throws Exception {
        SwipeRefreshLayout srl = h.findViewById(R.id.srlRefresher);
        // A disabled refresher could not be pulled by hand, so the helper fails instead of pulling
        // it.
        assertTrue(srl.isEnabled());
        srl.setRefreshing(true);
        // SwipeRefreshLayout has no public getter for its listener, so reflection on mListener
        // fetches the one the page registered.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
    }

    @Test
    public void tappingAnEventOpensItsDetail() {
        // In the default layout the detail takes flContainer, the page's own slot, with
        // ARG_IS_SUBFRAGMENT false.
        assertFalse(tap(h.getSupportFragmentManager(), R.id.flContainer).getBoolean(CalendarDetail.ARG_IS_SUBFRAGMENT));
        // Wide landscape: into fvDetail beside the list.
        RuntimeEnvironment.setQualifiers("+large-land");
        // The new qualifiers are applied by starting a fresh activity.
        h = open();
        CalendarDates w = AppRun.week(h);
        // Here the detail goes into the week fragment's child manager at fvDetail. That pane
        // becomes visible, and flContainer keeps the same week fragment.
        assertTrue(tap(w.getChildFragmentManager(), R.id.fvDetail).getBoolean(CalendarDetail.ARG_IS_SUBFRAGMENT));
        assertEquals(View.VISIBLE, h.findViewById(R.id.fvDetail).getVisibility());
        assertSame(w, h.getSupportFragmentManager().findFragmentById(R.id.flContainer));
    }

    /** Taps today's Networks row; the detail opened in fm's pane id holds that event. Gives its arguments. */
    Bundle tap(FragmentManager fm, int id) {
        List<String> rows = AppRun.rows(h);
        // If no row mentions Networks, the scan runs past the end and rows.get throws.
        int pos = 0;
        while (!rows.get(pos).contains("Networks")) pos++;
        ListView list = AppRun.shownList(h);
        // Clicks through the adapter's own view for that row, passing pos as both position and id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        AppRun.waitFor("the detail", () -> fm.findFragmentById(id) instanceof CalendarDetail);
        Bundle b = fm.findFragmentById(id).getArguments();
        // The detail must carry the CalendarItem of today's Networks event, EV-1008, under
        // CALENDARITEM_KEY.
        assertEquals("EV-1008", ((CalendarItem) b.getSerializable(CalendarDates.CALENDARITEM_KEY)).getEventRef());
        return b;
    }

    @Test
    public void recreatedActivityKeepsTheWeek() {
        click(R.id.next);
        shows(title(7), "Next Week Talk");
        // recreate() destroys and rebuilds the activity; the page must come back on next week, not
        // on today.
        h = ctl.recreate().get();
        shows(title(7), "Next Week Talk");
    }
}
