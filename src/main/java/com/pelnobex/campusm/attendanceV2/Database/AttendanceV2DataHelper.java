/*
 * A single static hook that callers invoke after timetable changes; it only writes one debug log
 * line.
 */
package com.pelnobex.campusm.attendanceV2.Database;

import com.pelnobex.campusm.Dbg;

/**
 * Attendance v2 data hooks.
 */
public class AttendanceV2DataHelper {

    /**
     * Tells the home web view that the timetable changed. That web view is not in this program,
     * so the call is only logged.
     */
    public static void notifyHomeWebView() {
        Dbg.d("AttendanceV2", "notifyHomeWebView: no home web view in this program");
    }
}
