/*
 * Declares timetable data operations over date ranges and calendar buckets, with optional
 * completion callbacks on the three fetch and refresh calls.
 */
package com.pelnobex.campusm.util.timetable.data

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import java.util.Calendar

interface ITTDataManager {
    fun callService()
    fun checkRangeIsStale(start: Calendar, end: Calendar): Boolean
    /**
     * The onComplete type is nullable, so callers may pass null.
     */
    fun refreshEventsForRange(start: Calendar, end: Calendar, onComplete: (()->Unit)?)
    fun fetchBuckets(buckets: Collection<CalendarBucket>, onComplete: (()->Unit)?)
    fun fetchCalendarViews(onComplete: (()->Unit)?)
}
