/*
 * Runs BgCalendarRefreshHelper, CalendarRefreshTask and TTServiceCreator against the app prepared
 * by AppRun. Service choice and refresh rules are set through service.<calType>.* properties in
 * app.defaults. app.calendarItemsLUD is then read; its keys k(calType, week) mark the weeks
 * stored, and its values their load times. done counts calls of retrieveCalendarCompleteListener,
 * so a wait can tell when a given refresh has ended.
 */
package com.pelnobex.campusm.util;

import static com.pelnobex.campusm.AppRun.*;
import static org.junit.Assert.*;
import android.app.Activity;
import android.database.DatabaseUtils;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.util.*;
import com.pelnobex.campusm.blendedcalendar.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

/** The background refresh of the cached weeks and the services it picks, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BgCalendarRefreshTest {
    cmApp app;
    /**
     * An array so the listener lambda can increment it.
     */
    int[] done = {0};

    void withRoots() throws Exception {
        app = prepare("student", "secret");
        // EX gets its own username and password under EX.-prefixed keys.
        app.getSharedPreferences("cmCredentials", 0).edit().putString("EX.username", "student").putString("EX.password", "secret").commit();
        // Two roots for the current profile, Timetable (TT) then Exams (EX), so every refresh in
        // these tests covers both types.
        app.dh.insertCalendarValue("1", "Timetable", "TT", app.profileId); app.dh.insertCalendarValue("2", "Exams", "EX", app.profileId);
        app.retrieveCalendarCompleteListener = () -> done[0]++;
    }

    void refresh(Activity act, boolean full) {
        // before is read ahead of execute(), so only a completion after this call ends the wait.
        int before = done[0]; new BgCalendarRefreshHelper(act, full).execute();
        waitFor("refresh", () -> done[0] > before);
    }

    /** Pairs "TT.Priority", value. */
    void set(String... kv) {
        for (int i = 0; i < kv.length; i += 2)
            app.defaults.setProperty("service." + kv[i].replace(".", ".timetableRefresh"), kv[i + 1]);
    }

    @Test
    public void webProfileWithoutRootsStoresViewsThenRefreshes() throws Exception {
        app = prepare(null, null);
        String in = "username=student&password=secret&return=http://x/done";
        app.getSharedPreferences("cmCredentials", 0).edit().putString("session", post("/signin", in)).commit();
        String token = post("/oauth/token", "grant_type=authorization_code&code=" + post("/signin", in + "&response_type=code")).split("\"")[3];
        String[] routes = {"ssoHost=" + app.defaults.getProperty("baseURL"), "accessType=CMAUTH", "accessType=OAUTH"};
        // Six passes cycle the three routes twice through p % 3: SSO, CMAUTH, OAUTH.
        for (int p = 0; p < 6; p++) {
            if (p == 3) // one view left: the single-vitem answer
                Files.writeString(data, Files.readString(data).replace("view.2=", "#"));
            // A fresh profileId of 10 + p, with the load times cleared, leaves nothing cached from
            // the pass before.
            app.profileId = 10 + p; app.calendarLUD = 0; app.calendarItemsLUD.clear();
            for (String c : new String[]{"CAL", "TT", "EX"}) {
                // Both keys are removed first, so the previous pass's route does not linger.
                app.defaults.remove("service." + c + ".ssoHost"); app.defaults.remove("service." + c + ".accessType");
                String[] r = routes[p % 3].split("=");
                app.defaults.setProperty("service." + c + "." + r[0], r[1]);
                // The token is stored under the userid that getDetailsForService reports for each
                // calType.
                app.dh.setToken(app.getDetailsForService(c).get("userid"), "accessToken", "calendar", token);
            }
            FragmentHolder holder = start().get();
            waitForWeek(holder);
            int views = p < 3 ? 2 : 1;
            assertEquals(views, app.dh.getCalendarRootData(app.profileId).size());
            var weeks = app.calendarItemsLUD.keySet();
            assertTrue(app.calendarLUD > 0 && weeks.contains(k("TT", 1)));
            // EX weeks 0 and 1 are cached only while the Exams view exists, that is for p below 3.
            assertEquals(p < 3, weeks.contains(k("EX", 0)) && weeks.contains(k("EX", 1)));
            // The one-argument factory's service stores the views with its default listener.
            app.profileId += 10;
            TTServiceCreator.getTTService(holder).callGetCalendar("CAL");
            waitFor("the views", () -> app.dh.getCalendarRootData(app.profileId).size() == views);
        }
    }

    @Test
    public void startWithRootsCachesWindowsThenNotifies() throws Exception {
        withRoots();
        var atNotify = new ArrayList<>();
        // Replaces the counting listener to snapshot the cached weeks at the moment it is called.
        app.retrieveCalendarCompleteListener = () -> atNotify.addAll(app.calendarItemsLUD.keySet());
        start();
        waitFor("refresh", () -> !atNotify.isEmpty());
        assertTrue(atNotify.containsAll(List.of(k("TT", 0), k("TT", 1), k("EX", 0), k("EX", 1))));
        assertNotNull(app.dh.getCalendarItemFromEventRef("EX-2002"));
        // EX-2002 in the database shows that Exams items were stored. The first AttendanceV2 log
        // line must be the notifyHomeWebView call.
        assertTrue(ShadowLog.getLogsForTag("AttendanceV2").get(0).msg.startsWith("notifyHomeWebView"));
    }

    @Test
    public void refreshTaskClearsThenRefreshesFourWeeks() throws Exception {
        withRoots();
        FragmentHolder holder = start().get();
        // Waits for the start's own refresh, so the task below begins on a settled cache.
        waitFor("start", () -> done[0] == 1);
        app.db.execSQL("INSERT INTO attendanceV2_students (eventRef) VALUES ('EV-1006')");
        // Seeds the attendance table and the LUD map for the task to clear. Afterwards the table
        // must be empty and the keys exactly the eight weeks -2 to 1 of TT and EX.
        app.calendarItemsLUD.put("TT:1", 1L);
        long[] reported = {0};
        new CalendarRefreshTask(holder, app, new OnTimetableRefreshListener() {
            public void onSuccessfullUpdate(long time) { reported[0] = time; }
            public void onFailedUpdate() { }
        }).execute();
        waitFor("full refresh", () -> done[0] == 2 && reported[0] > 0);
        assertEquals(0, DatabaseUtils.queryNumEntries(app.db, "attendanceV2_students"));
        var weeks = new HashSet<>();
        for (int w = -2; w < 2; w++) weeks.addAll(List.of(k("TT", w), k("EX", w)));
        assertEquals(weeks, app.calendarItemsLUD.keySet());
        // Clearing fails: the failure alone is reported.
        app.db.execSQL("DROP TABLE attendanceV2_students");
        // The table has been dropped, so clearing fails. Only onFailedUpdate may run: its -1 would
        // be overwritten by a time if onSuccessfullUpdate ran too.
        CalendarRefreshTask failing = new CalendarRefreshTask(holder, app, new OnTimetableRefreshListener() {
            public void onSuccessfullUpdate(long time) { reported[0] = time; }
            public void onFailedUpdate() { reported[0] = -1; }
        });
        failing.execute();
        // Waits on the task's own status, because a failed run need not reach the completion
        // listener.
        waitFor("the failed refresh", () -> failing.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(-1, reported[0]);
    }

    @Test
    public void creatorPicksServiceFromCalDetails() throws Exception {
        app = prepare(null, null);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Class<?>[] t = {TTServiceListenerInrerface.class};
        // A proxy that returns null from every call, used as a listener of the wrong kind.
        var wrong = (TTServiceListenerInrerface) Proxy.newProxyInstance(t[0].getClassLoader(), t, (o, m, a) -> null);
        // ssoHost first, then accessType exactly CMAUTH or OAUTH; a wrong listener: null, but for SIMPLE
        Object[][] cases = {{"OAUTH", TTSsoService.class}, {"CMAUTH", TTCMAUTHService.class},
                {"OAUTH", TTOAuthService.class}, {"oauth", TTSimpleService.class}};
        // ssoHost wins even with accessType OAUTH. Lowercase oauth matches neither CMAUTH nor
        // OAUTH and falls to TTSimpleService.
        for (Object[] c : cases) {
            app.defaults.setProperty("service.CAL.accessType", (String) c[0]);
            app.defaults.remove("service.CAL.ssoHost");
            if (c[1] == TTSsoService.class) app.defaults.setProperty("service.CAL.ssoHost", "h");
            assertEquals(c[1], TTServiceCreator.getTTService(act).getClass());
            // With the wrong listener, only the simple service is created; every other case gives
            // null.
            assertEquals(c[1] == TTSimpleService.class, TTServiceCreator.getTTService(act, wrong) != null);
        }
        // SIMPLE without credentials asks for the "CAL" password
        String[] asked = {null};
        // With no stored credentials, the simple service calls onPasswordRequired with its calType
        // instead of fetching.
        TTServiceCreator.getTTService(act, null, new OnUpdateListener() {
            public void onUpdateComplete() { }
            public void onError(String e) { }
            public void onPasswordRequired(String calType) { asked[0] = calType; }
        }).callGetCalendar("CAL");
        assertEquals("CAL", asked[0]);
    }

    @Test
    public void refreshFollowsPriorityFrequencyAndCacheWindow() throws Exception {
        withRoots();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A LinkedHashMap keeps insertion order, so the key list shows the order in which weeks
        // were stored.
        Map<String, Long> lud = app.calendarItemsLUD = new LinkedHashMap<>();
        // lower priority first, none last; each type's window from this week
        set("TT.Priority", "", "TT.CacheWindow", "3"); refresh(act, false);
        // TT's empty priority puts it last. EX's weeks 0 and 1 come first, then TT's CacheWindow 3
        // gives weeks 0, 1 and 2.
        assertEquals(List.of(k("EX", 0), k("EX", 1), k("TT", 0), k("TT", 1), k("TT", 2)), new ArrayList<>(lud.keySet()));
        // this week cached: unsaved weeks and those older than the frequency are fetched; frequency 0 skips
        long fresh = System.currentTimeMillis() - 3600000;
        lud.put(k("TT", 0), fresh); lud.put(k("TT", 1), 1L); lud.remove(k("TT", 2)); lud.put(k("EX", 1), 1L);
        set("EX.Frequency", "0"); refresh(act, false);
        // TT week 0 stays as it was, TT week 1 (old) and week 2 (missing) are fetched, and EX week
        // 1 keeps 1 because EX.Frequency 0 skips it.
        assertTrue(lud.get(k("TT", 0)) == fresh && lud.get(k("TT", 1)) > fresh && lud.containsKey(k("TT", 2)) && lud.get(k("EX", 1)) == 1);
        // this week not cached: all the window is fetched however fresh; window 0 fetches nothing
        lud.remove(k("TT", 0)); lud.put(k("TT", 1), fresh); lud.remove(k("EX", 0));
        set("EX.CacheWindow", "0", "EX.Frequency", "6"); refresh(act, false);
        // Without a cached TT week 0, TT week 1 is refetched despite being an hour old.
        // EX.CacheWindow 0 leaves EX week 0 unfetched even with Frequency 6.
        assertTrue(lud.containsKey(k("TT", 0)) && lud.get(k("TT", 1)) > fresh && !lud.containsKey(k("EX", 0)));
        // full refresh: four weeks from two weeks back, however fresh
        for (int w = -2; w < 2; w++) lud.put(k("TT", w), fresh);
        // A full refresh rewrites TT weeks -2 to 1 however fresh they are, and fills EX's same
        // four weeks.
        refresh(act, true);
        for (int w = -2; w < 2; w++)
            assertTrue(lud.get(k("TT", w)) > fresh && lud.containsKey(k("EX", w)));
    }
}
