/*
 * A callback pair for a full timetable refresh: success carries the start time, failure carries no
 * detail.
 */
package com.pelnobex.campusm.attendanceV2.util;

/**
 * Told by CalendarRefreshTask how a full timetable refresh went.
 */
public interface OnTimetableRefreshListener {
    /**
     * time is when the refresh was started, in milliseconds.
     */
    void onSuccessfullUpdate(long time);
    void onFailedUpdate();
}
