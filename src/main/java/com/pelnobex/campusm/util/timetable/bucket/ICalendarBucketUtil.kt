package com.pelnobex.campusm.util.timetable.bucket

import java.util.Calendar

/**
 * Provides functions to convert a [CalendarBucket] to and from a
 * unique identifier, as well as provide the date range covered
 * and an object encapsulating the current state of the bucket.
 */
interface ICalendarBucketUtil {
    /**
     * Converts the receiver [CalendarBucket] to a unique identifier value.
     */
    fun CalendarBucket.toAbsoluteMonth(): Int
    /**
     * Converts the supplied unique identifier value to a [CalendarBucket] object.
     */
    fun fromAbsoluteMonth(absoluteMonth: Int): CalendarBucket
    /**
     * Returns the first applicable date covered by the receiver [CalendarBucket] object.
     */
    fun CalendarBucket.getRangeStart(): Calendar
    /**
     * Returns the last applicable date covered by the receiver [CalendarBucket] object.
     */
    fun CalendarBucket.getRangeEnd(): Calendar
    /**
     * Unlike ITTStateManager.getBucketState, this returns a non-null state, so no null check is
     * needed on the result.
     */
    fun CalendarBucket.getBucketState(): CalendarBucketState
    /**
     * Returns a Collection, so callers should not rely on ordering or index access.
     */
    fun getBucketsInRange(start: Calendar, end: Calendar): Collection<CalendarBucket>
    fun CalendarBucket.getCalendars(): Collection<String>
    /**
     * Declared non-null, so the caller's defaultValue stands in wherever no time can be given for
     * calendar.
     */
    fun CalendarBucket.lastUpdated(calendar: String, defaultValue: Calendar): Calendar
    fun CalendarBucket.hasStaleCalendar(): Boolean
    /**
     * Same pattern as lastUpdated, keyed by calendar name, with defaultValue as the fallback flag.
     */
    fun CalendarBucket.getIsFetching(calendar: String, defaultValue: Boolean): Boolean
}
