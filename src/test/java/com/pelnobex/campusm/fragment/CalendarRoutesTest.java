/*
 * Each test prepares the app, then run(calType) adds a calendar root for that type, clears the
 * cached items and the recorded dialogs and toasts, and starts FragmentHolder, so loadCalendar
 * fetches everything afresh. The routes covered are stored SOAP credentials; the credential prompt
 * and the server's error answers; SSO and CMAUTH sign-in pages; and OAuth with a stored token, a
 * sign-in code and a refresh. signIn plays the web view's part: it fetches the page that was
 * loaded, posts its form, and hands the returned address to the page's client.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.AppRun;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** The routes of CalendarDates.loadCalendar, each run from FragmentHolder against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRoutesTest {
    cmApp app;
    /**
     * Starts at 0 and is decremented before each insert, so the values go "-1", "-2", and none
     * repeats within a test.
     */
    int order;

    /** A start whose first root is calType, with nothing cached and no alert or toast yet. */
    FragmentHolder run(String calType) {
        app.getDataHelper().insertCalendarValue(String.valueOf(--order), calType, calType, app.profileId);
        // Clearing both caches forces the week to come from the server rather than memory.
        app.calendarItems.clear();
        app.calendarItemsLUD.clear();
        // Resetting here means alert() and the toast checks only see what this start produced.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        return AppRun.start().get();
    }

    String week(FragmentHolder h) {
        AppRun.waitForWeek(h);
        return String.join("\n", AppRun.rows(h));
    }

    AlertDialog alert() {
        // Waits for any dialog at all; the caller checks which one it is.
        AppRun.waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String base() {
        return app.defaults.getProperty("baseURL");
    }

    void creds(String code) {
        // Mode 0 is MODE_PRIVATE, the same store AppRun.prepare writes to.
        app.getSharedPreferences("cmCredentials", 0).edit().putString(code + ".username", "student").putString(code + ".password", "secret").commit();
    }

    static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // Asking for the status sends the request, so the headers can be read; redirects are not
        // followed.
        c.getResponseCode();
        return c;
    }

    static SSOAuthoriseWebFragment page(FragmentHolder h) {
        for (Fragment f : h.getSupportFragmentManager().getFragments())
            if (f instanceof SSOAuthoriseWebFragment && f.getView() != null)
                return (SSOAuthoriseWebFragment) f;
        return null;
    }

    /** The web view's part: load the page, post its form, hand the returned address to the page's client. */
    SSOAuthoriseWebFragment signIn(FragmentHolder h) throws Exception {
        AppRun.waitFor("the sign-in page", () -> page(h) != null);
        SSOAuthoriseWebFragment p = page(h);
        WebView web = (WebView) p.getView();
        String in = shadowOf(web).getLastLoadedUrl();
        // Fetches the page first, as a browser would; its content is not used.
        new URL(in).openStream().close();
        Uri u = Uri.parse(in);
        // Posts to the address without its query, for example ".../signin?return=x" to
        // ".../signin", passing on response_type and return from the query.
        String loc = post(in.substring(0, in.indexOf('?')), "username=student&password=secret&response_type="
                + Uri.encode(u.getQueryParameter("response_type")) + "&return=" + Uri.encode(u.getQueryParameter("return"))).getHeaderField("Location");
        // A true result shows the page's client takes over the return address instead of loading
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, loc));
        return p;
    }

    String token() {
        return (String) app.getToken("ttUser", "accessToken", "calendar").get("token");
    }

    @Test
    public void soapStoredCredentialsGiveTheWeek() throws Exception {
        app = AppRun.prepare("student", "secret");
        assertTrue(week(run("TT")).contains("16:00 - 17:00 | Networks"));
    }

    @Test
    public void soapPromptsAndServiceAnswers() throws Exception {
        // The wrong password is stored for CAL and TT, so TT's later start gets "Not authorised".
        app = AppRun.prepare("student", "wrong");
        // None stored for EX: the prompt; OK stores them and the week loads.
        FragmentHolder h = run("EX");
        // The prompt's first two children are the username and password fields.
        ViewGroup form = (ViewGroup) shadowOf(alert()).getView();
        ((EditText) form.getChildAt(0)).setText("student");
        ((EditText) form.getChildAt(1)).setText("secret");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(week(h).contains("Databases Exam"));
        // TT's wrong password: "Not authorised" opens the prompt again.
        run("TT");
        assertEquals("Sign in", shadowOf(alert()).getTitle());
        // These types get stored credentials so their requests reach the server, whose data
        // answers each with its own error.
        for (String t : new String[]{"BROKEN", "NOTICE", "LOCKED", "EMPTY"})
            creds(t);
        run("BROKEN");
        assertEquals("Timetable back end unavailable", shadowOf(alert()).getMessage());
        // The same text appears both as an alert and as a toast.
        assertEquals("Timetable back end unavailable", ShadowToast.getTextOfLatestToast());
        run("NOTICE");
        assertEquals("Timetables for next term are not published yet", shadowOf(alert()).getMessage());
        run("LOCKED");
        assertEquals("Your timetable account is locked", shadowOf(alert()).getMessage());
        h = run("EMPTY");
        week(h);
        // EMPTY answers with no events, so only the seven day headers remain.
        assertEquals(7, AppRun.rows(h).size());
    }

    void signInRoute(String key, String value, boolean page55) throws Exception {
        app = AppRun.prepare(null, null);
        // A null value points the setting at this server; for example, ("ssoHost", null) sets
        // service.TT.ssoHost to the base URL.
        app.defaults.setProperty("service.TT." + key, value == null ? base() : value);
        FragmentHolder h = run("TT");
        // Only the CMAUTH page is opened with a serviceAccessId argument.
        assertEquals(page55, signIn(h).getArguments().containsKey("serviceAccessId"));
        assertTrue(week(h).contains("Networks"));
        assertNotNull(app.getSharedPreferences("cmCredentials", 0).getString("session", null));
        // A fault: its error toast over the shown week.
        Files.writeString(AppRun.data, Files.readString(AppRun.data).replace("# Rules", "rule.TT=FAULT|Down\n# Rules"));
        AppRun.week(h).refreshCurrentWeek();
        AppRun.waitFor("the toast", () -> "Down".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ssoSignsInOnPage32ThenLoads() throws Exception {
        signInRoute("ssoHost", null, false);
    }

    @Test
    public void cmauthSignsInOnPage55ThenLoads() throws Exception {
        signInRoute("accessType", "CMAUTH", true);
    }

    @Test
    public void oauthStoredTokenGivesTheWeek() throws Exception {
        app = AppRun.prepare(null, null);
        app.defaults.setProperty("service.TT.accessType", "OAUTH");
        // The code follows "code=" in the Location; the + 5 skips those five characters, so
        // "x?code=abc" gives "abc".
        String loc = post(base() + "/signin", "username=student&password=secret&response_type=code&return=x").getHeaderField("Location");
        HttpURLConnection c = post(base() + "/oauth/token", "grant_type=authorization_code&code=" + loc.substring(loc.indexOf("code=") + 5));
        // Stores the server's access token where the app reads it, so no sign-in is needed.
        app.getDataHelper().setToken("ttUser", "accessToken", "calendar", new JSONObject(new String(c.getInputStream().readAllBytes())).getString("access_token"));
        FragmentHolder h = run("TT");
        assertTrue(week(h).contains("Networks"));
        // A valid token means no sign-in page is ever shown.
        assertNull(page(h));
    }

    @Test
    public void oauthReauthenticatesBySignInThenByRefresh() throws Exception {
        app = AppRun.prepare(null, null);
        app.defaults.setProperty("service.TT.accessType", "OAUTH");
        // No token: the sign-in page gives a code, doUdateTokenWithCode a token, then the week.
        FragmentHolder h = run("TT");
        signIn(h);
        assertTrue(week(h).contains("Networks"));
        assertNotNull(token());
        // A token the service refuses: the stored refresh token gets a new one.
        app.getDataHelper().setToken("ttUser", "accessToken", "calendar", "stale");
        h = run("TT");
        assertTrue(week(h).contains("Networks"));
        assertNotEquals("stale", token());
        assertNull(page(h));
    }
}
