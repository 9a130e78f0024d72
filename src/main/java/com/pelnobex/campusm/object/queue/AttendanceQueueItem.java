/*
 * Holds one pending attendance check-in as plain public fields and persists it as a database row.
 * Callers fill every field through the single constructor, then call storeInQueue with an open
 * writable database. The literal keys in storeInQueue, not the field names, decide which columns
 * are written, so each key must match a column of attendance_queue.
 */
package com.pelnobex.campusm.object.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnobex.campusm.Dbg;

/**
 * One attendance record waiting to be sent: who checked in, where and when, and to which event.
 * storeInQueue writes it as one row of the attendance_queue table (see DataHelper), one column
 * per field, booleans as 0 and 1.
 */
public class AttendanceQueueItem {
    public int profileId;
    public String personId;
    public String orgCode;
    public int actionType;
    public long timestamp;
    public int source;
    public String locCode;
    public String deviceToken;
    public double latitude;
    public double longitude;
    public String eventRef;
    public long eventStart;
    public long eventEnd;
    public String eventDesc;
    public boolean autoCheckIn;
    public boolean userInitiated;
    public long expiry;
    public int accuracy;
    public String locDesc;
    public String className;
    public long windowStart;
    public long windowEnd;
    public boolean sent;
    public int attempts;
    public String lastError;

    /**
     * All 25 arguments are positional and several share a type. Swapping two of them, such as
     * eventStart and eventEnd or latitude and longitude, still compiles and stores mismatched
     * values without any error.
     */
    public AttendanceQueueItem(int profileId, String personId, String orgCode, int actionType, long timestamp,
                               int source, String locCode, String deviceToken, double latitude, double longitude,
                               String eventRef, long eventStart, long eventEnd, String eventDesc, boolean autoCheckIn,
                               boolean userInitiated, long expiry, int accuracy, String locDesc, String className,
                               long windowStart, long windowEnd, boolean sent, int attempts, String lastError) {
        this.profileId = profileId;
        this.personId = personId;
        this.orgCode = orgCode;
        this.actionType = actionType;
        this.timestamp = timestamp;
        this.source = source;
        this.locCode = locCode;
        this.deviceToken = deviceToken;
        this.latitude = latitude;
        this.longitude = longitude;
        this.eventRef = eventRef;
        this.eventStart = eventStart;
        this.eventEnd = eventEnd;
        this.eventDesc = eventDesc;
        this.autoCheckIn = autoCheckIn;
        this.userInitiated = userInitiated;
        this.expiry = expiry;
        this.accuracy = accuracy;
        this.locDesc = locDesc;
        this.className = className;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.sent = sent;
        this.attempts = attempts;
        this.lastError = lastError;
    }

    /**
     * Inserts this item into attendance_queue, then runs onStored if it is not null. Call it off
     * the main thread.
     */
    public void storeInQueue(SQLiteDatabase db, Runnable onStored, Context context) {
        // Each put boxes the field into ContentValues, and a null String field is stored as NULL.
        ContentValues cv = new ContentValues();
        cv.put("profileId", profileId);
        cv.put("personId", personId);
        cv.put("orgCode", orgCode);
        cv.put("actionType", actionType);
        cv.put("timestamp", timestamp);
        cv.put("source", source);
        cv.put("locCode", locCode);
        cv.put("deviceToken", deviceToken);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("eventRef", eventRef);
        cv.put("eventStart", eventStart);
        cv.put("eventEnd", eventEnd);
        cv.put("eventDesc", eventDesc);
        // SQLite has no boolean type, so flags are stored as 1 or 0, and readers must compare with
        // 1.
        cv.put("autoCheckIn", autoCheckIn ? 1 : 0);
        cv.put("userInitiated", userInitiated ? 1 : 0);
        cv.put("expiry", expiry);
        cv.put("accuracy", accuracy);
        cv.put("locDesc", locDesc);
        cv.put("className", className);
        cv.put("windowStart", windowStart);
        cv.put("windowEnd", windowEnd);
        cv.put("sent", sent ? 1 : 0);
        cv.put("attempts", attempts);
        cv.put("lastError", lastError);
        // insert reports failure by returning -1 rather than throwing. In that case the log shows
        // -1 and onStored still runs, even though the row was not written.
        long row = db.insert("attendance_queue", null, cv);
        Dbg.d("AttendanceQueue", "Stored check-in for " + eventRef + " as row " + row);
        // onStored runs on the same thread as the insert, after it returns, so a callback that
        // touches views must post to the main thread.
        if (onStored != null) {
            onStored.run();
        }
    }
}
