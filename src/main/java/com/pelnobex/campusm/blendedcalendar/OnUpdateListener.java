/*
 * A three-way outcome callback for calendar view updates, as used by retrieveCalendarViews.
 */
package com.pelnobex.campusm.blendedcalendar;

/**
 * Reports the end of a calendar update: done, failed with an error, or waiting for a password.
 */
public interface OnUpdateListener {
    void onUpdateComplete();
    void onError(String errorType);
    void onPasswordRequired(String calType);
}
