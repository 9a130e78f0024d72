/*
 * Holds one timetable event as text fields plus start and end dates. setCalendarItemDetails fills
 * them from a string map, and getters read them. No text field is ever null, since every value
 * passes through text. start is never null either, because it begins as a Date and date() returns
 * either a parsed Date or the previous one. Ordering compares start only, so two items with equal
 * starts compare as 0.
 */
package com.pelnobex.campusm.calendar;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.util.DateHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * One calendar event. A new item is empty but safe to show: every text is "" and start and end
 * are the time it was made. Items sort by start. id is the database id that saving gives it.
 */
public class CalendarItem implements Serializable, Comparable<CalendarItem> {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String eventRef = "";
    private String desc1 = "";
    private String desc2 = "";
    private String desc3 = "";
    private Date start = new Date();
    private Date end = new Date();
    private String teacherName = "";
    private String teacherEmail = "";
    private String locCode = "";
    private String locAdd1 = "";
    private String locAdd2 = "";
    private String locAddPostCode = "";
    private String locWorkTel = "";
    private String calType = "";

    /**
     * Fills the item from a calitem map (eventRef, desc1, desc2, desc3, start, end, teacherName,
     * teacherEmail, locCode, locAdd1, locAdd2, locAddPostCode, locWorkTel). A missing text becomes
     * "". start and end are DateHelper timestamps; one that can't be parsed is logged and keeps
     * its value.
     */
    public void setCalendarItemDetails(HashMap<String, String> details, String calType) {
        // calType is taken from the argument and is never read from the map.
        this.calType = text(calType);
        eventRef = text(details.get("eventRef"));
        desc1 = text(details.get("desc1"));
        desc2 = text(details.get("desc2"));
        desc3 = text(details.get("desc3"));
        teacherName = text(details.get("teacherName"));
        teacherEmail = text(details.get("teacherEmail"));
        locCode = text(details.get("locCode"));
        locAdd1 = text(details.get("locAdd1"));
        locAdd2 = text(details.get("locAdd2"));
        locAddPostCode = text(details.get("locAddPostCode"));
        locWorkTel = text(details.get("locWorkTel"));
        // start and end are parsed separately, so when only one parses, end can come out before
        // start.
        start = date(details.get("start"), start);
        end = date(details.get("end"), end);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * Any exception is turned into the fallback, including a NullPointerException from getTime
     * when the parser returns null.
     */
    private static Date date(String s, Date fallback) {
        try {
            return DateHelper.getCalFromStringIncludeTimeZone(s).getTime();
        } catch (Exception e) {
            Dbg.e("CalendarItem", "Can't parse date " + s);
            return fallback;
        }
    }

    @Override
    public int compareTo(CalendarItem other) {
        // Both starts are never null, so this never throws for items built by this class.
        return start.compareTo(other.start);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEventRef() {
        return eventRef;
    }

    public String getDesc1() {
        return desc1;
    }

    public String getDesc2() {
        return desc2;
    }

    public String getDesc3() {
        return desc3;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing it changes the item and its sort
     * position.
     */
    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTeacherEmail() {
        return teacherEmail;
    }

    public String getLocCode() {
        return locCode;
    }

    public String getLocAdd1() {
        return locAdd1;
    }

    public String getLocAdd2() {
        return locAdd2;
    }

    public String getLocAddPostCode() {
        return locAddPostCode;
    }

    public String getLocWorkTel() {
        return locWorkTel;
    }

    public String getCalType() {
        return calType;
    }
}
