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
 * Calls the calendar web service for a CMAUTH profile, signed in by the session that the CMAUTH
 * sign-in page (page 55) handed back (SharedPreferences "cmCredentials", key "session"). When the
 * service answers "Not authorised", the listener is asked to open baseURL/signin with a return
 * address; the sign-in page catches that address and calls finishedWebPageAuthorising.
 */
public class CMAUTHWebServiceHelper {
    private TTWebServiceListener listener;
    private Activity activity;
    private cmApp app;
    /**
     * The direction given with the last calendar call, -1 before any.
     */
    private int statusCodeFromCalendar = -1;

    public CMAUTHWebServiceHelper(TTWebServiceListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
        this.app = (cmApp) activity.getApplicationContext();
    }

    public int statusCodeFromCalendar() {
        return statusCodeFromCalendar;
    }

    /**
     * Fetches the calType events from start to end on a new thread; direction is kept for
     * statusCodeFromCalendar(). serviceCode names the service asked for, as in CalendarDates.
     */
    public void callCMAUTHRetrieveCalendar(final String serviceCode, final String calType, final String start, final String end, final int direction) {
        new Thread(new Runnable() {
            public void run() {
                callCMAUTHRetrieveCalendarOnThread(serviceCode, calType, start, end, direction);
            }
        }).start();
    }

    /**
     * As callCMAUTHRetrieveCalendar, on the calling thread.
     */
    public void callCMAUTHRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction) {
        statusCodeFromCalendar = direction;
        Bundle request = new Bundle();
        request.putString("calType", calType);
        request.putString("start", start);
        request.putString("end", end);
        call(true, request, "retrieveCalendar", "session", getSession(), "calType", calType, "start", start, "end", end);
    }

    /**
     * Fetches the calendar views on a new thread.
     */
    public void callCMAUTHGetCalendar(String calType) {
        new Thread(new Runnable() {
            public void run() {
                call(false, new Bundle(), "calendarViews", "session", getSession());
            }
        }).start();
    }

    public void callCMAUTHAEK(final String sessionId, final String pageCode) {
        new Thread(new Runnable() {
            public void run() {
                call(false, new Bundle(), "AEK", "session", getSession(), "sessionId", sessionId, "pageCode", pageCode);
            }
        }).start();
    }

    public void callCMAUTHGetDirectoryList(final String baseDN, final String searchFilters) {
        new Thread(new Runnable() {
            public void run() {
                call(false, new Bundle(), "getDirectoryList", "session", getSession(), "baseDN", baseDN, "searchFilters", searchFilters);
            }
        }).start();
    }

    private String getSession() {
        return activity.getSharedPreferences("cmCredentials", Context.MODE_PRIVATE).getString("session", null);
    }

    /**
     * Posts method and hands the answer to the listener. "Not authorised" (or "password is empty")
     * opens the sign-in page; a fault, an I/O error or any other returnStatus goes to handleError,
     * except S on retrieveCalendar, which is an empty calendar.
     */
    private void call(boolean isCalendar, Bundle request, String method, String... namesAndValues) {
        HashMap<String, Object> response;
        try {
            response = ServiceConnect.callMethod(app, method, namesAndValues);
        } catch (Exception e) {
            Dbg.e("CMAUTH", method + " failed", e);
            listener.handleError(e.getMessage(), null);
            return;
        }
        if (response.get("faultstring") != null) {
            listener.handleError((String) response.get("faultstring"), null);
            return;
        }
        HashMap<String, Object> returnStatus = (HashMap<String, Object>) response.get("returnStatus");
        if (returnStatus != null) {
            String desc = (String) returnStatus.get("desc");
            if ("E".equals(returnStatus.get("type")) && ("Not authorised".equals(desc) || "password is empty".equals(desc))) {
                String baseURL = app.defaults.getProperty("baseURL");
                listener.CMAUTHWebViewLoadURL(baseURL + "/signin?return=" + Uri.encode(baseURL + "/signin/done"), request);
            } else if (isCalendar && "S".equals(returnStatus.get("type"))) {
                HashMap<String, Object> empty = new HashMap<String, Object>();
                empty.put("retrieveCalendarResponse", new HashMap<String, Object>());
                listener.finishedParsingData(empty, request);
            } else {
                listener.handleError(desc, null);
            }
            return;
        }
        listener.finishedParsingData(response, request);
    }
}
