/*
 * Two static calendar helpers. One shifts a local timestamp to the same wall-clock time in GMT,
 * for week cache keys. The other downloads the profile's calendar views, saves each as a calendar
 * root and stamps calendarLUD. Each path of the download ends in a call on the OnUpdateListener
 * the caller passes.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Calendar helpers shared by the week view, the background refresh and the SIMPLE profile.
 */
public class CombiCalendarHelper {

    /**
     * The same wall time in GMT: a local midnight gives that date's midnight GMT. Used to build
     * the cache key calType + ":" + this value of the week's start.
     */
    public static long convertLocalTimestampToGMT(long timestamp) {
        // getOffset includes the daylight saving rule in force at that instant. For example, local
        // midnight at UTC+2 is 22:00 GMT the day before, and adding 7200000 ms gives 00:00 GMT of
        // the local date.
        return timestamp + TimeZone.getDefault().getOffset(timestamp);
    }

    /**
     * Fetches the calendar views over SOAP with the "CAL" credentials, on the calling thread, and
     * stores them under the current profile. No credentials: onPasswordRequired("CAL"). A fault,
     * a returnStatus or an I/O error: onError with its text.
     */
    public static void retrieveCalendarViews(Activity activity, OnUpdateListener listener) {
        cmApp app = (cmApp) activity.getApplicationContext();
        HashMap<String, String> credentials = app.getCredentialsForService("CAL", activity);
        if (credentials == null) {
            listener.onPasswordRequired("CAL");
            return;
        }
        try {
            HashMap<String, Object> response = ServiceConnect.callMethod(app, "calendarViews",
                    "username", credentials.get("username"), "password", credentials.get("password"));
            if (response.get("faultstring") != null) {
                listener.onError((String) response.get("faultstring"));
                return;
            }
            if (response.get("returnStatus") != null) {
                listener.onError((String) ((HashMap<String, Object>) response.get("returnStatus")).get("desc"));
                return;
            }
            // calViews is either a list of view maps or a map holding one view under vitem, and
            // both become one list. Any other shape leaves the list empty, so nothing is stored,
            // yet onUpdateComplete still runs.
            Object calViews = ((HashMap<String, Object>) response.get("calendarViewsResponse")).get("calViews");
            ArrayList<HashMap<String, Object>> views = new ArrayList<HashMap<String, Object>>();
            if (calViews instanceof ArrayList<?>) {
                views = (ArrayList<HashMap<String, Object>>) calViews;
            } else if (calViews instanceof HashMap<?, ?>) {
                views.add((HashMap<String, Object>) ((HashMap<String, Object>) calViews).get("vitem"));
            }
            for (HashMap<String, Object> view : views) {
                // Each view is stored as a root of the current profile, the data the launcher's
                // openFirstCalendarRoot reads.
                app.getDataHelper().insertCalendarValue((String) view.get("order"), (String) view.get("desc"), (String) view.get("calType"), app.profileId);
            }
            // Stamped only after every insert has gone through without an exception.
            app.calendarLUD = System.currentTimeMillis();
            listener.onUpdateComplete();
        } catch (Exception e) {
            Dbg.e("CombiCalendarHelper", "calendarViews failed", e);
            // getMessage can be null for some exceptions, so onError may receive null.
            listener.onError(e.getMessage());
        }
    }
}
