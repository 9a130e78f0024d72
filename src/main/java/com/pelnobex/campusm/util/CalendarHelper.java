/*
 * Computes Monday-based week boundaries and fetches one week of a calendar type into the app's
 * cache. callCalendarService picks a route from the service details. The SSO, CMAUTH and OAuth
 * helpers deliver their result to a local listener, while the plain SOAP route calls
 * ServiceConnect directly. Every successful route ends in cacheWeek, which turns the response into
 * CalendarItems and writes them to cmApp's maps and saved state.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Week arithmetic and the background fetch of one calendar week. Weeks run from Monday 00:00 to
 * the end of Sunday, and are cached under the same key as in CalendarDates.
 */
public class CalendarHelper {

    /**
     * 00:00 on the Monday of the week holding date, weeks starting on Monday whatever the locale
     * (the same as CalendarDates.getStartMonday).
     */
    public static Date getStartMonday(Date date) {
        // Calendar.getInstance uses the default time zone, so the Monday is local midnight.
        Calendar monday = Calendar.getInstance();
        monday.setTime(date);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        // The first day must be set before the day of week. With a Sunday-first locale, moving a
        // Sunday to MONDAY would land on the next day instead of six days back.
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return monday.getTime();
    }

    /**
     * The last millisecond of the Sunday of the week that starts at date (a Monday 00:00), so the
     * next week starts at 00:00 on the day after it.
     */
    public static Date getEndSunday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding days rather than 7 × 24 hours keeps midnight across a daylight-saving change.
        // Stepping back 1 ms then gives Sunday 23:59:59.999.
        calendar.add(Calendar.DATE, 7);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * The Monday 00:00 two weeks before the week holding date.
     */
    public static Date getMondayTwoWeeksBefore(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The date is first moved to its Monday, so any day of a week gives the same result.
        calendar.setTime(getStartMonday(date));
        calendar.add(Calendar.DATE, -14);
        return calendar.getTime();
    }

    /**
     * Fetches calType's events from start to end on the calling thread, by the route its service
     * details pick (ssoHost: SSO; accessType CMAUTH or OAUTH; else SOAP with stored credentials),
     * and caches them under calType + ":" + the GMT-converted start. Without a session, token or
     * credentials nothing is fetched; sign-in pages are left to the week view.
     */
    public static void callCalendarService(Activity activity, final String calType, final Date start, Date end) {
        // The plain SOAP route does its network I/O on the caller's thread, so this method must
        // not be called on the main thread.
        final cmApp app = (cmApp) activity.getApplicationContext();
        HashMap<String, String> details = app.getDetailsForService(calType);
        String startString = DateHelper.getTimeStamp(toCalendar(start));
        String endString = DateHelper.getTimeStamp(toCalendar(end));

        // The listener only caches or logs. handleError swallows the message, so a failed week
        // leaves any earlier cached copy in place.
        TTWebServiceListener listener = new TTWebServiceListener(activity) {
            @Override
            public void finishedParsingData(HashMap<String, Object> results, Bundle extras) {
                cacheWeek(app, calType, start, (HashMap<String, Object>) results.get("retrieveCalendarResponse"));
            }

            @Override
            public void handleError(String message, String helpUrl) {
                Dbg.d("CalendarHelper", calType + ": " + message);
            }
        };

        // ssoHost is checked first, so it wins over any accessType the same service declares.
        // calType is passed as both service code and calendar type, with direction 0.
        if (details.containsKey("ssoHost")) {
            new SSOWebServiceHelper(listener, activity).callSSORetrieveCalendarOnThread(calType, calType, startString, endString, 0);
        } else if ("CMAUTH".equals(details.get("accessType"))) {
            new CMAUTHWebServiceHelper(listener, activity).callCMAUTHRetrieveCalendarOnThread(calType, calType, startString, endString, 0);
        } else if ("OAUTH".equals(details.get("accessType"))) {
            HashMap<String, Object> token = app.getToken(details.get("userid"), "accessToken", details.get("oAuthScope"));
            // With no stored token, no request is made and no callback runs.
            if (token != null) {
                new OAuthWebServiceHelper(listener, activity).callOAuthRetrieveCalendarOnThread(calType, calType, startString, endString, 0, (String) token.get("token"));
            }
        } else {
            HashMap<String, String> credentials = app.getCredentialsForService(calType, activity);
            if (credentials == null) {
                return;
            }
            try {
                ServiceConnect service = new ServiceConnect();
                service.app = app;
                service.dom4jpayload = ServiceConnect.createPayload("retrieveCalendar", "username", credentials.get("username"),
                        "password", credentials.get("password"), "calType", calType, "start", startString, "end", endString);
                // Basic auth is added only when both parts are present; one part alone is ignored.
                if (details.get("authUser") != null && details.get("authPass") != null) {
                    service.basicAuthUser = details.get("authUser");
                    service.basicAuthPassword = details.get("authPass");
                }
                // An empty serviceURL counts as absent and falls back to baseURL +
                // /retrieveCalendar.
                if (details.get("serviceURL") != null && !details.get("serviceURL").equals(""))
                    service.url = details.get("serviceURL");
                else
                    service.url = app.defaults.getProperty("baseURL") + "/retrieveCalendar";
                HashMap<String, Object> response = service.callService();
                // A SOAP fault or a returnStatus entry is logged and not cached, so the previous
                // copy of the week stays.
                if (response.get("faultstring") != null || response.get("returnStatus") != null) {
                    Dbg.d("CalendarHelper", calType + ": " + response);
                    return;
                }
                cacheWeek(app, calType, start, (HashMap<String, Object>) response.get("retrieveCalendarResponse"));
            } catch (Exception e) {
                Dbg.e("CalendarHelper", calType + " retrieveCalendar failed", e);
            }
        }
    }

    /**
     * Parses a retrieveCalendarResponse (a list of events, or one under calitem; nothing when
     * response is null) and caches it as the week starting at start.
     */
    private static void cacheWeek(cmApp app, String calType, Date start, HashMap<String, Object> response) {
        if (response == null) {
            return;
        }
        // The shape follows ServiceConnect.toValue. Two or more events give a list, and a single
        // event gives a map holding calitem. A week with no events gives the empty string, which
        // matches neither branch, so an empty list is cached.
        Object event = response.get("calendar");
        ArrayList<CalendarItem> calItems = new ArrayList<CalendarItem>();
        if (event instanceof ArrayList<?>) {
            for (HashMap<String, String> item : (ArrayList<HashMap<String, String>>) event) {
                CalendarItem calItem = new CalendarItem();
                calItem.setCalendarItemDetails(item, calType);
                calItems.add(calItem);
            }
        } else if (event instanceof HashMap<?, ?>) {
            CalendarItem calItem = new CalendarItem();
            calItem.setCalendarItemDetails((HashMap<String, String>) ((HashMap<String, Object>) event).get("calitem"), calType);
            calItems.add(calItem);
        }
        String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(start.getTime());
        app.calendarItems.put(key, calItems);
        // calendarItemsLUD records the fetch time under the same key, and saveCalItemsState
        // persists only that key.
        app.calendarItemsLUD.put(key, System.currentTimeMillis());
        app.saveCalItemsState(key);
    }

    private static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
