/*
 * Declares lookups for one bucket's state, which may return null, and for the current timetable
 * state.
 */
package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketState

interface ITTStateManager {
    fun getBucketState(bucket: CalendarBucket): CalendarBucketState?
    fun getCurrentState(): TTStateModel
}
