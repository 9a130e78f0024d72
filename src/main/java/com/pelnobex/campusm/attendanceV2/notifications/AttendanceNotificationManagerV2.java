/*
 * Forwards a week's reminder request to the application's check-in reminder code, taking the
 * calendar type from the week key.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;

/**
 * Attendance v2 reminders. They are the same check-in reminders that cmApp sets.
 */
public class AttendanceNotificationManagerV2 {
    private final cmApp app;

    public AttendanceNotificationManagerV2(cmApp app) {
        this.app = app;
    }

    /**
     * Sets a check-in reminder for each upcoming item of the week key (calType + ":" + week
     * start).
     */
    public void setATM2NotificationReminders(String key, ArrayList<CalendarItem> items) {
        // The type is the text before the first colon. For example, "A:123" gives "A", and a key
        // without a colon is used whole.
        String calType = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
        app.updateCalCheckInReminder(key, calType, items);
    }
}
