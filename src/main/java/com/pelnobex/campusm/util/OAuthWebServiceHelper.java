/*
 * Sends retrieveCalendar and calendarViews requests through ServiceConnect.callMethod with the
 * token as a named argument, and reports each outcome to the TTWebServiceListener. Both public
 * calls end in call, which chooses handleError for a thrown exception or a faultstring, and
 * otherwise finishedParsingData with the request bundle, so the listener gets back the calType,
 * start and end it asked for. The listener runs on the thread that made the call, usually a new
 * worker thread.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.HashMap;

/**
 * Calls the calendar web service for an OAuth profile with an access token in the payload. Every
 * answer, returnStatus included, goes to the listener's finishedParsingData, which decides on
 * reauthentication; faults and I/O errors go to handleError.
 */
public class OAuthWebServiceHelper {
    /**
     * Only the first constructor sets it, so only helpers built with a listener can make calls.
     */
    private TTWebServiceListener listener;
    private cmApp app;
    /**
     * The direction given with the last calendar call or to the constructor, -1 before any.
     */
    private int statusCodeFromCalendar = -1;

    public OAuthWebServiceHelper(TTWebServiceListener listener, Activity activity) {
        this.listener = listener;
        this.app = (cmApp) activity.getApplicationContext();
    }

    /**
     * Keeps only the direction, for the reload after reauthentication; it makes no calls.
     */
    public OAuthWebServiceHelper(Activity activity, int direction) {
        this.app = (cmApp) activity.getApplicationContext();
        this.statusCodeFromCalendar = direction;
    }

    public int statusCodeFromCalendar() {
        return statusCodeFromCalendar;
    }

    /**
     * Fetches the calType events from start to end on a new thread; direction is kept for
     * statusCodeFromCalendar(). serviceCode names the service asked for, as in CalendarDates.
     */
    public void callOAuthRetrieveCalendar(final String serviceCode, final String calType, final String start, final String end, final int direction, final String token) {
        new Thread(new Runnable() {
            public void run() {
                callOAuthRetrieveCalendarOnThread(serviceCode, calType, start, end, direction, token);
            }
        }).start();
    }

    /**
     * As callOAuthRetrieveCalendar, on the calling thread.
     */
    public void callOAuthRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction, String token) {
        // Set before the request, so the direction is current when the listener runs.
        statusCodeFromCalendar = direction;
        Bundle request = new Bundle();
        request.putString("calType", calType);
        request.putString("start", start);
        request.putString("end", end);
        // The varargs alternate names and values: token, calType, start and end.
        call(request, "retrieveCalendar", "token", token, "calType", calType, "start", start, "end", end);
    }

    /**
     * Fetches the calendar views on a new thread.
     */
    public void callOAuthGetCalendar(String calType, final String token) {
        new Thread(new Runnable() {
            public void run() {
                // Only the token is sent, and the listener receives an empty request bundle.
                call(new Bundle(), "calendarViews", "token", token);
            }
        }).start();
    }

    private void call(Bundle request, String method, String... namesAndValues) {
        HashMap<String, Object> response;
        try {
            response = ServiceConnect.callMethod(app, method, namesAndValues);
        } catch (Exception e) {
            Dbg.e("OAuth", method + " failed", e);
            // handleError gets the exception's message, which may be null, and no bundle.
            listener.handleError(e.getMessage(), null);
            return;
        }
        // A faultstring takes precedence over anything else in the response.
        if (response.get("faultstring") != null) {
            listener.handleError((String) response.get("faultstring"), null);
            return;
        }
        listener.finishedParsingData(response, request);
    }
}
