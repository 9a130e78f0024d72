package com.pelnobex.campusm.util;

import android.app.Activity;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;

/**
 * Service for profiles without a web login. Calendar views come straight from CombiCalendarHelper,
 * and results are reported only through onUpdateListener.
 */
public class TTSimpleService extends TTService {
    public TTSimpleService(Activity activity, ProfileType profileType, TTServiceListenerInrerface listener, OnUpdateListener onUpdateListener) {
        super(activity, profileType, listener, onUpdateListener);
    }

    @Override
    public void callAEK(String sessionId, String pageCode) {
        // Not applicable
    }

    @Override
    public void callGetCalendar(String calType) {
        // Simple services - Directly call in blendedCalendarHelper to retrieve calendar
        CombiCalendarHelper.retrieveCalendarViews(activity, onUpdateListener);
    }

    @Override
    public void callGetDirectoryList(String baseDN, String searchFilters) {
        // Not applicable
    }

    @Override
    public void callRetrieveCalendar(String serviceCode, String calType, String start, String end, int direction) {
        // Directly call in blendedCalendarHelper to retrieve calendar
    }

    @Override
    public void callRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction) {
        // Directly call in blendedCalendarHelper to retrieve calendar
    }

    @Override
    public TTWebServiceListener getDefaultListener() {
        // No action to take on this
        return null;
    }
}
