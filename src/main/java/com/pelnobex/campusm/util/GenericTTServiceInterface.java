/*
 * Declares the calls a timetable service answers, from fetching calendar views and date ranges (on
 * a new thread or the caller's) to handing out its listeners and the direction its last calendar
 * call used.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;

/**
 * What every timetable service offers; TTService and its profile subclasses implement it.
 */
public interface GenericTTServiceInterface {
    void callAEK(String first, String second);
    void callGetCalendar(String calType);
    void callGetDirectoryList(String first, String second);
    void callRetrieveCalendar(String serviceCode, String calType, String start, String end, int direction);
    /**
     * Same request as callRetrieveCalendar, but run on the caller's thread.
     */
    void callRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction);
    /**
     * The listener used when none is given; null where the profile needs none.
     */
    TTWebServiceListener getDefaultListener();
    OnUpdateListener getOnUpdateListener();
    /**
     * The direction code a service call was made with.
     */
    int statusCodeFromCalendar();
}
