/*
 * Refreshes cached timetable weeks in the background for every calendar view stored for the
 * current profile. startBgRefresh schedules at once when calendar root rows exist, or else first
 * fetches the views through a TTService and schedules from its completion callbacks. Scheduling
 * reads per-calendar frequency, window and priority from the service details, sorts by priority
 * and starts CalendarSyncTask. That task requests each missing or stale week, then notifies the
 * app and the attendance web view. fullRefresh, fixed in the constructor, is read by both the
 * scheduling and the sync steps.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BgCalendarRefreshHelper extends AsyncTask {
    Activity activity = null;
    /**
     * When true, each window covers four weeks from getMondayTwoWeeksBefore and every week is
     * requested whatever its age; when false, the configured window from getStartMonday is used.
     */
    boolean fullRefresh = false;
    public BgCalendarRefreshHelper(Activity activity, boolean fullRefresh) {
        this.activity = activity;
        this.fullRefresh = fullRefresh;
    }

    /**
     * Builds one setting per stored calendar root row and starts a CalendarSyncTask; with no rows
     * nothing runs. Sorting is ascending, so priorities 3, 1 and unset (Integer.MAX_VALUE) sync as
     * 1, 3, then the unset calendar.
     */
    private void scheduleCalendarRefresh(Activity activity){
        cmApp theApp = ((cmApp)activity.getApplicationContext());
        ArrayList<CalendarRootPageData> calRootPageData = theApp.getDataHelper().getCalendarRootData(theApp.profileId);
        if (calRootPageData!=null && calRootPageData.size()>0) {
            RefreshCalendarItemSetting []calendarSettings = new RefreshCalendarItemSetting[calRootPageData.size()];
            for (int i = 0; i < calRootPageData.size(); i++) {
                int frequencyHours = getTimetableRefreshFrequency(activity,calRootPageData.get(i).getCalType());
                int cacheWindowWeeks;
                if (fullRefresh) {
                    cacheWindowWeeks = 4;
                } else {
                    cacheWindowWeeks = getTimetableRefreshCacheWindow(activity,calRootPageData.get(i).getCalType());
                }
                int priority = getTimetableRefreshPriority(activity,calRootPageData.get(i).getCalType());
                calendarSettings[i] = new RefreshCalendarItemSetting(calRootPageData.get(i).getCalType(), frequencyHours, cacheWindowWeeks, priority);
            }
            Arrays.sort(calendarSettings);
            new CalendarSyncTask(calendarSettings, activity).execute();
        }
    }

    /**
     * Reads timetableRefreshCacheWindow as a week count. A missing key, a null or empty value, or
     * text Integer.parseInt rejects gives 0, and a window of 0 requests no weeks.
     */
    public static int getTimetableRefreshCacheWindow(Context context, String calType) {
        cmApp theApp = (cmApp) context.getApplicationContext();
        HashMap<String, String> calServiceDetails = theApp.getDetailsForService(calType);
        int cacheWindowWeeks = 0; //on/off
        if (calServiceDetails.containsKey("timetableRefreshCacheWindow")) {
            String windowStr = calServiceDetails.get("timetableRefreshCacheWindow");
            try {
                if (windowStr!=null && !windowStr.equals("")) {
                    cacheWindowWeeks = Integer.parseInt(windowStr);
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return cacheWindowWeeks;
    }

    /**
     * Reads timetableRefreshFrequency in hours, with the same fallback to 0. Zero skips a calendar
     * whose first week has a last-update time, but does not stop fetching when it has none.
     */
    public static int getTimetableRefreshFrequency(Context context, String calType) {
        cmApp theApp = (cmApp) context.getApplicationContext();
        HashMap<String, String> calServiceDetails = theApp.getDetailsForService(calType);
        int frequencyHours = 0; //on/off
        if (calServiceDetails.containsKey("timetableRefreshFrequency")) {
            String freqStr = calServiceDetails.get("timetableRefreshFrequency");
            try {
                if (freqStr!=null && !freqStr.equals("")) {
                    frequencyHours = Integer.parseInt(freqStr);
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return frequencyHours;
    }

    /**
     * Reads timetableRefreshPriority, where lower numbers sync first; a missing, empty or
     * unparseable value gives Integer.MAX_VALUE.
     */
    public static int getTimetableRefreshPriority(Context context, String calType) {
        cmApp theApp = (cmApp) context.getApplicationContext();
        HashMap<String, String> calServiceDetails = theApp.getDetailsForService(calType);
        int priority = Integer.MAX_VALUE;
        if (calServiceDetails.containsKey("timetableRefreshPriority")) {
            String priorityStr = calServiceDetails.get("timetableRefreshPriority");
            try {
                if (priorityStr!=null && !priorityStr.equals("")) {
                    priority = Integer.parseInt(priorityStr);
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return priority;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        startBgRefresh(activity);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    /**
     * Schedules directly when root rows exist for theApp.profileId; otherwise it requests the
     * calendar views first and schedules from the callbacks that report completion.
     */
    public void startBgRefresh(Activity activity){
        cmApp theApp = (cmApp) activity.getApplication();
        ArrayList<CalendarRootPageData> calRootPageData = theApp.getDataHelper().getCalendarRootData(theApp.profileId);
        if (calRootPageData!=null && calRootPageData.size()>0) {
            scheduleCalendarRefresh(activity);
        } else {
            TTService.ProfileType profileType = TTServiceCreator.getProfileType(theApp);
            TTWebServiceListener ttListener = null;

            // For the SIMPLE profile ttListener stays null. TTSimpleService then passes the
            // OnUpdateListener below to CombiCalendarHelper.retrieveCalendarViews, which is the
            // only route back to scheduling.
            switch (profileType) {
                case SSO_PROFILE:
                case CMAUTH_PROFILE:
                case OAUTH_PROFILE:
                    ttListener = new TTWebServiceListener(activity) {
                        @Override
                        public void finishedParsingData(HashMap<String, Object> parsedData, Bundle dataStore) {
                            super.finishedParsingData(parsedData, dataStore);
                            // Scheduling follows super.finishedParsingData, so the calendar root
                            // rows are read after the base handling has run.
                            scheduleCalendarRefresh(act);
                        }

                        @Override
                        public void finishedWebPageAuthorising() {
                            // Finished web-page authorisation also triggers scheduling.
                            scheduleCalendarRefresh(act);
                        }

                        @Override
                        public void handleError(String type, String code) {
                            Dbg.e(profileType + " : Service: " + code, type+"");
                        }
                    };
            }
            // onError and onPasswordRequired take no action, so a failed view fetch leaves the
            // refresh unscheduled.
            TTService calendarService = TTServiceCreator.getTTService(activity, ttListener, new OnUpdateListener() {
                @Override
                public void onUpdateComplete() {
                    scheduleCalendarRefresh(activity);
                }

                @Override
                public void onError(String errorType) {

                }

                @Override
                public void onPasswordRequired(String calType) {

                }
            });
            calendarService.callGetCalendar("CAL");
        }
    }

    /**
     * Walks the sorted settings in order and reads the outer fullRefresh flag.
     */
    private class CalendarSyncTask extends AsyncTask {
        RefreshCalendarItemSetting []settings;
        Activity activity = null;
        cmApp theApp = null;
        public CalendarSyncTask(RefreshCalendarItemSetting []settings, Activity activity) {
            this.settings = settings;
            this.activity = activity;
            this.theApp = (cmApp) activity.getApplicationContext();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Dbg.e("Begin", "RetrieveCalendar started *******");
            for (int i = 0; i < settings.length; i++) {
                RefreshCalendarItemSetting setting = settings[i];
                Date cacheWindowStartDate = null;
                // The window's first week is probed to decide whether this calendar has any stored
                // last-update time.
                if (fullRefresh) {
                    cacheWindowStartDate = CalendarHelper.getMondayTwoWeeksBefore(new Date());
                } else {
                    cacheWindowStartDate = CalendarHelper.getStartMonday(new Date());
                }
                // Each week of each calendar has its own calendarItemsLUD entry, keyed by calendar
                // type, a colon and the GMT-converted week start.
                String cacheWindowStartDateStr = setting.calType+":"+CombiCalendarHelper.convertLocalTimestampToGMT(cacheWindowStartDate.getTime());
                Long dateLud = theApp.calendarItemsLUD.get(cacheWindowStartDateStr);
                // With a stored first week, frequency and window gate the refetch; either one set
                // to 0 skips the calendar.
                if (dateLud!=null) {
                    if (setting.frequencyHours!=0 && setting.cacheWindowWeeks!=0) {
                        Date startDate = null;
                        if (fullRefresh) {
                            startDate = CalendarHelper.getMondayTwoWeeksBefore(new Date());
                        } else {
                            startDate = CalendarHelper.getStartMonday(new Date());
                        }
                        // Weeks are checked one by one, so only missing or outdated weeks are
                        // requested.
                        for (int j = 0; j < setting.cacheWindowWeeks; j++) {
                            Date endDate = CalendarHelper.getEndSunday(startDate);
                            String dateStr = setting.calType+":"+CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());
                            Long saved = theApp.calendarItemsLUD.get(dateStr);
                            if (saved!=null) {
                                // Stale test: with frequencyHours 6 and a week saved at 08:00, the
                                // week is refetched after 14:00; fullRefresh refetches it
                                // regardless.
                                if ((System.currentTimeMillis()>saved+setting.getUpdateFreqInMilliseconds()) || fullRefresh) {
                                    CalendarHelper.callCalendarService(activity, setting.calType, startDate, endDate);
                                }
                            } else {
                                CalendarHelper.callCalendarService(activity, setting.calType, startDate, endDate);
                            }
                            // Moves startDate to the day after endDate at 00:00:00.000, so the
                            // loop covers consecutive weeks.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(endDate);
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            startDate = cal.getTime();
                        }
                    }
                } else {
                    // No stored first week: every week in the window is requested, even when
                    // frequencyHours is 0.
                    Date startDate = null;
                    if (fullRefresh) {
                        startDate = CalendarHelper.getMondayTwoWeeksBefore(new Date());
                    } else {
                        startDate = CalendarHelper.getStartMonday(new Date());
                    }
                    for (int j = 0; j < setting.cacheWindowWeeks; j++) {
                        Date endDate = CalendarHelper.getEndSunday(startDate);
                        String dateStr = setting.calType+":"+CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());
                        Long saved = theApp.calendarItemsLUD.get(dateStr);
                        // dateLud is null on this path, so this test always takes the else branch
                        // and saved is never read.
                        if (dateLud!=null) {
                            if ((System.currentTimeMillis()>saved+setting.getUpdateFreqInMilliseconds()) || fullRefresh) {
                                CalendarHelper.callCalendarService(activity, setting.calType, startDate, endDate);
                            }
                        } else {
                            CalendarHelper.callCalendarService(activity, setting.calType, startDate, endDate);
                        }
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(endDate);
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        startDate = cal.getTime();
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            // Runs once the loop has issued its requests, and tells the app and the attendance
            // home web view that retrieval finished.
            super.onPostExecute(o);
            Dbg.e("Ends", "RetrieveCalendar ends *******");
            theApp.notifyRetrieveCalendarComplete();
            // Attendance v2
            AttendanceV2DataHelper.notifyHomeWebView();
        }
    }

    public static class RefreshCalendarItemSetting implements Comparable<RefreshCalendarItemSetting>{
        int frequencyHours;
        int cacheWindowWeeks;
        int priority;
        String calType;

        public RefreshCalendarItemSetting(String calType, int frequencyHours, int cacheWindowWeeks, int priority){
            this.frequencyHours=frequencyHours;
            this.cacheWindowWeeks=cacheWindowWeeks;
            this.priority=priority;
            this.calType=calType;
        }

        /**
         * The 60L factor makes the product long: 24 hours gives 86,400,000 ms, and large hour
         * values do not wrap at int range.
         */
        public long getUpdateFreqInMilliseconds(){
            return frequencyHours * 60L * 60 * 1000;
        }

        /**
         * Orders ascending by priority; equal priorities give 0, and a null argument makes this
         * item compare greater.
         */
        @Override
        public int compareTo(RefreshCalendarItemSetting otherItem) {
            if (otherItem!=null) {
                if (this.priority>otherItem.priority) {
                    return 1;
                } else if(this.priority<otherItem.priority) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                return 1;
            }
        }
    }
}
