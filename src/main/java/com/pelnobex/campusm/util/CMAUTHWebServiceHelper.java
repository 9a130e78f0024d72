/*
 * Adapts SSOWebServiceHelper to CMAUTH profiles. The calendar calls delegate unchanged to the SSO
 * versions, and two further methods send AEK and getDirectoryList in the background. askForSignIn
 * is overridden to point at the CMAUTH sign-in URL.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Calls the calendar web service for a CMAUTH profile, signed in by the session that the CMAUTH
 * sign-in page (page 55) handed back; the calls are those of SSOWebServiceHelper. When the
 * service answers "Not authorised", the listener is asked to open baseURL/signin with a return
 * address; the sign-in page catches that address and calls finishedWebPageAuthorising.
 */
public class CMAUTHWebServiceHelper extends SSOWebServiceHelper {

    public CMAUTHWebServiceHelper(TTWebServiceListener listener, Activity activity) {
        super(listener, activity);
    }

    public void callCMAUTHRetrieveCalendar(String serviceCode, String calType, String start, String end, int direction) {
        callSSORetrieveCalendar(serviceCode, calType, start, end, direction);
    }

    public void callCMAUTHRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction) {
        callSSORetrieveCalendarOnThread(serviceCode, calType, start, end, direction);
    }

    public void callCMAUTHGetCalendar(String calType) {
        callSSOGetCalendar(calType);
    }

    public void callCMAUTHAEK(String sessionId, String pageCode) {
        callInBackground("AEK", "sessionId", sessionId, "pageCode", pageCode);
    }

    public void callCMAUTHGetDirectoryList(String baseDN, String searchFilters) {
        callInBackground("getDirectoryList", "baseDN", baseDN, "searchFilters", searchFilters);
    }

    @Override
    protected void askForSignIn(String serviceCode, Bundle request) {
        String baseURL = app.defaults.getProperty("baseURL");
        // Uri.encode escapes the return address so it stays one query value. With baseURL B, the
        // page opened is B/signin?return= followed by the encoded B/signin/done, which
        // SSOAuthoriseWebFragment decodes with getQueryParameter and matches by prefix.
        listener.CMAUTHWebViewLoadURL(baseURL + "/signin?return=" + Uri.encode(baseURL + "/signin/done"), request);
    }
}
