/*
 * Receives parsed OAuth calendar replies for one CalendarDates fragment. A reply with a
 * returnStatus only ends the load, starting reauthentication for the Not authorised and password
 * is empty errors. Otherwise it builds the items, updates reminders, caches them under the week
 * that was requested, draws them if that week is still shown, saves the cache and ends the load.
 * UI work is handed to the small runnables on the activity's UI thread.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;

import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class OAuthDatesListener extends TTWebServiceListener {
    /**
     * The fragment whose cache entry, display and progress state each callback updates.
     */
    final CalendarDates calendarDates;
    /**
     * Passed to reauthentication by ReauthoriseRunnable.
     */
    final String userId;

    OAuthDatesListener(CalendarDates calendarDates, String userId) {
        super(calendarDates.getActivity());
        this.calendarDates = calendarDates;
        this.userId = userId;
    }

    @Override
    public void finishedParsingData(HashMap<String, Object> responseMap, Bundle reqObject) {

        // Any returnStatus ends the load without drawing: progress, the loading flag and
        // pull-to-refresh are cleared. An E status saying Not authorised or password is empty also
        // starts reauthentication.
        if (responseMap.get("returnStatus") != null) {
            calendarDates.getActivity().runOnUiThread(new HideProgressRunnable(this));
            if (((HashMap<String, String>) responseMap.get("returnStatus")).get("type").equals("E")) {
                if (((HashMap<String, String>) responseMap.get("returnStatus")).get("desc").equals("Not authorised")
                        || ((HashMap<String, String>) responseMap.get("returnStatus")).get("desc").equals("password is empty")) {
                    calendarDates.getActivity().runOnUiThread(new ReauthoriseRunnable(this));
                }
            }
            return;
        }

        HashMap<String, Object> response = (HashMap<String, Object>) responseMap.get("retrieveCalendarResponse");
        Object event = response.get("calendar");
        ArrayList<CalendarItem> calItems = new ArrayList<CalendarItem>();
        // A list becomes one item per entry, a map adds its single calitem entry, and any other
        // value gives an empty list.
        if (event instanceof ArrayList<?>) {
            ArrayList<HashMap<String, String>> calList = (ArrayList<HashMap<String, String>>) event;

            for (int i = 0; i < calList.size(); i++) {
                HashMap<String, String> item = calList.get(i);
                CalendarItem calItem = new CalendarItem();
                calItem.setCalendarItemDetails(item, calendarDates.rootData.getCalType());
                calItems.add(calItem);
            }
        } else if (event instanceof HashMap<?, ?>) {
            HashMap<String, Object> calendar = (HashMap<String, Object>) event;
            HashMap<String, String> item = (HashMap<String, String>) calendar.get("calitem");
            CalendarItem calItem = new CalendarItem();
            calItem.setCalendarItemDetails(item, calendarDates.rootData.getCalType());
            calItems.add(calItem);
        }
        String calType = calendarDates.rootData.getCalType();
        // Keyed on the week that was asked for, even if another is shown by now.
        Date weekStart = CalendarDates.convertDateString(reqObject.getString("start"));
        String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(weekStart.getTime());
        final Date now = new Date();
        long tNow = now.getTime();

        // app here comes from TTWebServiceListener. Reminders update before caching, as in the
        // other load paths.
        if (app.dh.haveMenuItemWithCode(app.profileId, "AM")) {
            app.updateCalCheckInReminder(key, calendarDates.rootData.getCalType(), calItems);
        }
        if (app.ATM2_ENABLED) {
            AttendanceNotificationManagerV2 mgr = new AttendanceNotificationManagerV2(app);
            mgr.setATM2NotificationReminders(key, calItems);
        }
        app.calendarItems.put(key, calItems);
        app.calendarItemsLUD.put(key, tNow);

        // Drawn only if the fragment still shows the requested week; Date.equals compares
        // milliseconds.
        if (weekStart.equals(calendarDates.startDate))
            calendarDates.showCalendarItems(calItems, calendarDates.oAuthWebHelper.statusCodeFromCalendar(), tNow);
        app.saveCalItemsState(key);

        // CompleteRefreshRunnable ends the load even when nothing was drawn, which clears the
        // loading flag and wakes a waiting goToDate.
        calendarDates.getActivity().runOnUiThread(new CompleteRefreshRunnable(this));

    }

    @Override
    public void handleNoToken(String s) {
    }

    @Override
    public void handleError(final String errorMsg, String helpUrl) {
        // The failure is reported through ErrorToastRunnable, which ends the load and shows the
        // message.
        calendarDates.getActivity().runOnUiThread(new ErrorToastRunnable(this, errorMsg));
    }
}
