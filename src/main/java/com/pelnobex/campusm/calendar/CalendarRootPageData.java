/*
 * A mutable holder for one calendar view's order, description and type. It is built empty and set
 * field by field, or built from a three-string array.
 */
package com.pelnobex.campusm.calendar;

/**
 * One calendar view of a profile: its order in the list, its description and its calendar type.
 */
public class CalendarRootPageData {
    private String order;
    private String desc;
    private String calType;

    public CalendarRootPageData() {
    }

    /**
     * data holds order, desc and calType, in that order.
     */
    public CalendarRootPageData(String[] data) {
        // data needs at least three entries. Extra entries are ignored, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this.order = data[0];
        this.desc = data[1];
        this.calType = data[2];
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }
}
