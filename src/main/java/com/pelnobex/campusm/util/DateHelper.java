/*
 * Converts between Calendar values and the TIMESTAMP_FORMAT text used for calendar timestamps,
 * formats elapsed time as short English phrases, and passes an event to the device calendar's
 * insert screen. Each call builds its own SimpleDateFormat with Locale.US, so digits don't follow
 * the device language and no formatter is shared between threads.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.pelnobex.campusm.Dbg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date helpers. Timestamps sent to and read from the calendar service all use TIMESTAMP_FORMAT,
 * for example 2026-12-14T00:00:00+0000.
 */
public class DateHelper {
    /**
     * Z writes the offset as a sign and four digits, e.g. +0100.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Parses a TIMESTAMP_FORMAT string, honouring its zone offset. The calendar is in the default
     * time zone and holds the same instant.
     */
    public static Calendar getCalFromStringIncludeTimeZone(String s) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        // getInstance uses the default zone and only the parsed instant is kept, so
        // 2026-12-14T10:00:00+0100 read on a UTC device shows 09:00.
        Calendar cal = Calendar.getInstance();
        // parse throws ParseException on text it can't read, and ignores any text after a full
        // match.
        cal.setTime(sdf.parse(s));
        return cal;
    }

    /**
     * Formats the calendar's instant in TIMESTAMP_FORMAT with the calendar's own zone offset.
     */
    public static String getTimeStamp(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        // Using the calendar's zone keeps the written wall time and offset consistent: 09:00 UTC
        // in a +0100 calendar is written 10:00:00+0100.
        sdf.setTimeZone(cal.getTimeZone());
        return sdf.format(cal.getTime());
    }

    /**
     * How long ago ts (milliseconds) was, e.g. "just now", "5 minutes ago", "2 hours ago",
     * "3 days ago"; "never" for -1.
     */
    public static String getDateDiff(long ts, Context ctx) {
        if (ts == -1) {
            return "never";
        }
        // Future times count as zero, and integer division floors, so 119 minutes gives "1 hour
        // ago" and 1,440 minutes "1 day ago".
        long minutes = Math.max(0, System.currentTimeMillis() - ts) / 60000;
        if (minutes < 1) {
            return "just now";
        } else if (minutes < 60) {
            return ago(minutes, "minute");
        } else if (minutes < 60 * 24) {
            return ago(minutes / 60, "hour");
        }
        return ago(minutes / (60 * 24), "day");
    }

    private static String ago(long n, String unit) {
        // The plural s is dropped only when n is 1.
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    /**
     * Opens the device calendar's new-event screen filled with the event. Without a calendar app
     * it only logs.
     */
    public static void pushAppointmentsToCalender(Activity activity, String title, String description, String location, long begin, long end) {
        // begin and end are milliseconds since the epoch; the calendar app shows the filled event
        // screen for the user to save.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Dbg.e("DateHelper", "No calendar app", e);
        }
    }
}
