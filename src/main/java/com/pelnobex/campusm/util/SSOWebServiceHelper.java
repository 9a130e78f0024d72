/*
 * Sends calendar, directory and AEK requests to the web service on worker threads, each carrying
 * the session string stored in the "cmCredentials" preferences. Every request goes through call,
 * which posts via ServiceConnect.callMethod and routes the answer to the listener: exceptions and
 * faults go to handleError, an "E" status saying the user is not signed in goes to askForSignIn,
 * and a plain response goes to finishedParsingData with its request Bundle. The listener is called
 * on the thread that made the call, so for the background methods it is called on a worker thread.
 * The calendar-retrieve path records its direction first, so statusCodeFromCalendar reports the
 * latest retrieve.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.HashMap;

/**
 * Calls the calendar web service for an SSO profile, signed in by the session that the SSO
 * sign-in page handed back (SharedPreferences "cmCredentials", key "session"). When the service
 * answers "Not authorised", the listener is asked to open the sign-in page of the service's
 * ssoHost; once signed in, the listener's finishedWebPageAuthorising repeats the call.
 * CMAUTHWebServiceHelper makes the same calls and only asks for another sign-in page.
 */
public class SSOWebServiceHelper {
    /**
     * Receives every outcome of every call; protected so subclasses can reach it from
     * askForSignIn.
     */
    protected TTWebServiceListener listener;
    private Activity activity;
    protected cmApp app;
    /**
     * The direction given with the last calendar call, -1 before any.
     */
    private int statusCodeFromCalendar = -1;

    public SSOWebServiceHelper(TTWebServiceListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
        // The application must be a cmApp, or this cast throws while the helper is being built.
        this.app = (cmApp) activity.getApplicationContext();
    }

    public int statusCodeFromCalendar() {
        return statusCodeFromCalendar;
    }

    /**
     * Fetches serviceCode's calType events from start to end on a new thread; direction is kept
     * for statusCodeFromCalendar().
     */
    public void callSSORetrieveCalendar(final String serviceCode, final String calType, final String start, final String end, final int direction) {
        new Thread(new Runnable() {
            public void run() {
                callSSORetrieveCalendarOnThread(serviceCode, calType, start, end, direction);
            }
        }).start();
    }

    /**
     * As callSSORetrieveCalendar, on the calling thread.
     */
    public void callSSORetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction) {
        // Recorded before the request, so the value holds even when the call fails or asks for
        // sign-in.
        statusCodeFromCalendar = direction;
        // The same Bundle goes back to the listener with the answer, so it can tell which range
        // the events belong to.
        Bundle request = new Bundle();
        request.putString("calType", calType);
        request.putString("start", start);
        request.putString("end", end);
        // isCalendar is true here only, so an "S" status counts as an empty calendar only for
        // retrieveCalendar.
        call(serviceCode, true, request, "retrieveCalendar", "session", getSession(), "calType", calType, "start", start, "end", end);
    }

    /**
     * Fetches the calendar views on a new thread.
     */
    public void callSSOGetCalendar(final String serviceCode) {
        new Thread(new Runnable() {
            public void run() {
                // isCalendar is false, so an "S" status here reaches handleError.
                call(serviceCode, false, new Bundle(), "calendarViews", "session", getSession());
            }
        }).start();
    }

    public void callSSOAEK(String mobileOS, String mobileUUID) {
        callInBackground("AEK", "mobileOS", mobileOS, "mobileUUID", mobileUUID);
    }

    public void callSSOGetDirectoryList(String search, String cmUserType) {
        callInBackground("getDirectoryList", "search", search, "cmUserType", cmUserType);
    }

    /**
     * Posts method with the session and the given fields on a new thread.
     */
    protected void callInBackground(final String method, final String... namesAndValues) {
        new Thread(new Runnable() {
            public void run() {
                // Puts the session pair in front of the caller's pairs; for example
                // ("search","smith","cmUserType","S") becomes
                // ("session",s,"search","smith","cmUserType","S").
                String[] fields = new String[namesAndValues.length + 2];
                fields[0] = "session";
                // The session is read when the worker thread runs, not when the call was queued.
                fields[1] = getSession();
                System.arraycopy(namesAndValues, 0, fields, 2, namesAndValues.length);
                // Always uses "CAL", so any sign-in page for these calls comes from CAL's ssoHost.
                call("CAL", false, new Bundle(), method, fields);
            }
        }).start();
    }

    private String getSession() {
        // Gives null when no sign-in has stored a session yet.
        return activity.getSharedPreferences("cmCredentials", Context.MODE_PRIVATE).getString("session", null);
    }

    /**
     * Posts method and hands the answer to the listener. "Not authorised" (or "password is empty")
     * opens the sign-in page; a fault, an I/O error or any other returnStatus goes to handleError,
     * except S on retrieveCalendar, which is an empty calendar.
     */
    private void call(String serviceCode, boolean isCalendar, Bundle request, String method, String... namesAndValues) {
        HashMap<String, Object> response;
        try {
            // Any exception ends the call with its message in handleError, and no sign-in is
            // offered.
            response = ServiceConnect.callMethod(app, method, namesAndValues);
        } catch (Exception e) {
            Dbg.e("SSO", method + " failed", e);
            listener.handleError(e.getMessage(), null);
            return;
        }
        // A fault wins over any returnStatus in the same response.
        if (response.get("faultstring") != null) {
            listener.handleError((String) response.get("faultstring"), null);
            return;
        }
        HashMap<String, Object> returnStatus = (HashMap<String, Object>) response.get("returnStatus");
        if (returnStatus != null) {
            String desc = (String) returnStatus.get("desc");
            // Both the type and one of the two descriptions must match; any other "E" description
            // is an error, not a sign-in.
            if ("E".equals(returnStatus.get("type")) && ("Not authorised".equals(desc) || "password is empty".equals(desc))) {
                askForSignIn(serviceCode, request);
            } else if (isCalendar && "S".equals(returnStatus.get("type"))) {
                HashMap<String, Object> empty = new HashMap<String, Object>();
                // An empty map under retrieveCalendarResponse has the shape of a normal answer
                // with no events in it.
                empty.put("retrieveCalendarResponse", new HashMap<String, Object>());
                listener.finishedParsingData(empty, request);
            } else {
                // desc may be null when the status carries none.
                listener.handleError(desc, null);
            }
            return;
        }
        // Reached only when there is neither a fault nor a returnStatus.
        listener.finishedParsingData(response, request);
    }

    /**
     * Asks the listener to open the sign-in page of serviceCode's ssoHost, returning to
     * baseURL/signin/done.
     */
    protected void askForSignIn(String serviceCode, Bundle request) {
        String returnURL = app.defaults.getProperty("baseURL") + "/signin/done";
        // Set before the page loads, so the listener knows the return address before it can be
        // reached.
        listener.setSSOURL(returnURL);
        // Uri.encode escapes ':' and '/', so the whole return address travels as a single query
        // value.
        listener.ssoWebViewLoadURL(app.getDetailsForService(serviceCode).get("ssoHost") + "/signin?return=" + Uri.encode(returnURL));
    }
}
