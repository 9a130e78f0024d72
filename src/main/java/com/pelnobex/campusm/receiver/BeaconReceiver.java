/*
 * Handles broadcasts raised from attendance notifications and beacon touchpoints. A check-in
 * action looks up the calendar event named in the intent extras. If its check-in window has
 * already closed, it posts a notice saying so. Otherwise it builds an attendance record from the
 * event, the room and the last known position, and stores it in the queue on a background thread.
 * A "not now" action only dismisses the prompt, and a touchpoint action opens FragmentHolder for
 * the given location ref.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

public class BeaconReceiver extends BroadcastReceiver {

    /**
     * Every action string is this prefix plus a suffix, so any intent aimed at this receiver must
     * use these constants exactly.
     */
    public static final String BASE_PACKAGE = "com.pelnobex.campusm.lancaster";
    public static final String ACTION_WAKEUP = BASE_PACKAGE + ".BEACON_WAKEUP";
    public static final String ACTION_TOUCHPOINT = BASE_PACKAGE + ".TOUCHPOINT";
    public static final String ACTION_NOT_NOW = BASE_PACKAGE + ".ATTENDANCE_IGNORE";
    public static final String ACTION_CHECKIN = BASE_PACKAGE + ".ATTENDANCE_CHECKIN";
    public static final String ACTION_NEVER = BASE_PACKAGE + ".ATTENDANCE_NEVER";
    public static final String ACTION_AUTO_SET_ON = BASE_PACKAGE + ".ATTENDANCE_AUTO_ON";
    public static final String ACTION_AUTO_SET_OFF = BASE_PACKAGE + ".ATTENDANCE_AUTO_OFF";
    /**
     * Extra keys read by onReceive: the event ref for check-in and the location ref for
     * touchpoints.
     */
    public static final String EXTRA_EVENT_REF = "eventRef";
    public static final String EXTRA_LOC_REF = "locRef";
    public static final int NOTIFICATION_AUTO_CHECKIN = 2001;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is ignored entirely.
        if (intent != null) {
            cmApp app = (cmApp) context.getApplicationContext();

            String action = intent.getAction();

            // The action checks are separate ifs, but the constants are distinct, so at most one
            // branch runs.
            if (action.equals(ACTION_CHECKIN)) {
                String eventRef = null;
                // Without the extra, eventRef stays null and only the prompt is cancelled below.
                if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_EVENT_REF)) {
                    eventRef = intent.getStringExtra(EXTRA_EVENT_REF);
                }

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                // The prompt with id 9920 is removed before any lookup, so it goes away whether or
                // not check-in succeeds; the closed-window notice reuses this id.
                notificationManagerCompat.cancel(9920);

                if (eventRef != null) {
                    CalendarItem calendarItem = app.dh.getCalendarItemFromEventRef(eventRef);
                    if (calendarItem != null) {
                        HashMap<String, Object> location = app.dh.getLocationFromLocRef(app.profileId, calendarItem.getLocCode());
                        // The padding is subtracted in milliseconds, e.g. an end time of 1,000,000
                        // ms with padding "300000" gives a cutoff of 700,000 ms.
                        long endCheckIn = calendarItem.getEnd().getTime() - Long.parseLong(app.defaults.getProperty("attendanceEndPadding"));
                        long now = System.currentTimeMillis();

                        // The comparison is strict, so a check-in exactly at the cutoff still goes
                        // ahead.
                        if (endCheckIn < now) {
                            String title = DataHelper.getATMString("Check-in window closed for  {className}", calendarItem, app);
                            String message = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed", calendarItem, app);
                            // Request code 9920 matches the notification id, and FLAG_ONE_SHOT
                            // lets the tap intent be used only once.
                            Notification notification = BeaconHelper.createBasicNotification(app, PendingIntent.getActivity(context, 9920, BeaconHelper.getBeaconIntent(context), PendingIntent.FLAG_ONE_SHOT), title, message, null);
                            notificationManagerCompat.notify(9920, notification);
                        } else {
                            // With no known position these stay at 0, 0 and an accuracy of -1.
                            double lat = 0;
                            double lng = 0;
                            int accuracy = -1;
                            if (cmApp.currentLocation != null) {
                                lat = cmApp.currentLocation.getLatitude();
                                lng = cmApp.currentLocation.getLongitude();
                                accuracy = (int) cmApp.currentLocation.getAccuracy();
                            }
                            long startTime = 0;
                            long endTime = 0;
                            // If either date can't be read, both times that have not yet been set
                            // stay 0 in the record.
                            try {
                                startTime = calendarItem.getStart().getTime();
                                endTime = calendarItem.getEnd().getTime();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The record uses the event's times, its location code and its
                            // description, plus the room description from the location looked up
                            // above.
                            final AttendanceQueueItem item = new AttendanceQueueItem(app.profileId, app.personId, cmApp.getOrgCode(app), 1, System.currentTimeMillis(), 2, calendarItem.getLocCode(), app.deviceToken, lat, lng, calendarItem.getEventRef(), startTime, endTime, calendarItem.getDesc1(), false, true, endTime, accuracy, (String) location.get("desc"), calendarItem.getDesc1(), startTime, endTime, false, 0, "");
                            // Storing touches the database, so it runs off the receiver's thread
                            // and onReceive returns at once.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    item.storeInQueue(app.db, null, context);

                                }
                            }).start();
                        }
                    }
                }
            }

            if (action.equals(ACTION_NOT_NOW)) {
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                // Dismissing is all "not now" does; nothing is queued.
                notificationManagerCompat.cancel(9920);
            }

            if (action.equals(ACTION_TOUCHPOINT)) {
                Intent i = new Intent(context, FragmentHolder.class);
                // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP
                // brings back an existing FragmentHolder instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the extra is absent, the activity receives a null location ref.
                i.putExtra("_launchLocref", intent.getStringExtra(EXTRA_LOC_REF));
                context.startActivity(i);
            }
        }
    }
}
