/*
 * Routes timetable service calls through an SSO web service helper and supplies a default listener
 * that stores the returned calendar views. The constructor accepts only a TTWebServiceListener or
 * null, and uses the default listener in place of null. It then builds the helper around that
 * listener and the activity. Each call method passes its arguments unchanged to the matching SSO
 * method on the helper, and results come back through the listener's finishedParsingData.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.calendar.CalendarRootPageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TTSsoService extends TTService {
    
    /**
     * Created once in the constructor and used by all five call methods; responses reach the
     * listener it was given.
     */
    private SSOWebServiceHelper ssoWebServiceHelper;

    public TTSsoService(Activity act, ProfileType profile, TTServiceListenerInrerface listener, OnUpdateListener onUpdateListener) {
        super(act, profile, listener, onUpdateListener);
        // Listener types other than TTWebServiceListener are rejected because the helper below is
        // built with that type.
        if (listener!=null){
            if (listener instanceof TTWebServiceListener){
                //do nothing - this listener is compatible with SSOWebServiceHelper
            } else {
                throw new IllegalArgumentException("SSO profile and service listener mismatch");
            }
        } else {
            this.listener = getDefaultListener();
        }
        ssoWebServiceHelper = new SSOWebServiceHelper((TTWebServiceListener)this.listener, this.activity);
    }

    @Override
    public void callAEK(String mobileOS, String mobileUUID) {
        ssoWebServiceHelper.callSSOAEK(mobileOS, mobileUUID);
        
    }

    @Override
    public void callGetCalendar(String calType) {
        ssoWebServiceHelper.callSSOGetCalendar(calType);
    }

    @Override
    public void callGetDirectoryList(String search, String cmUserType) {
        ssoWebServiceHelper.callSSOGetDirectoryList(search, cmUserType);
    }

    @Override
    public void callRetrieveCalendar(String serviceCode, String calType, String start, String end, int direction) {
        ssoWebServiceHelper.callSSORetrieveCalendar(serviceCode, calType, start, end, direction);
    }

    @Override
    public void callRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction) {
        ssoWebServiceHelper.callSSORetrieveCalendarOnThread(serviceCode, calType, start, end, direction);
    }

    @Override
    public TTWebServiceListener getDefaultListener() {
        return new TTWebServiceListener(activity) {
            // Replaces the inherited finishedParsingData entirely, so the base checks for a
            // missing app or a returnStatus entry do not run here.
            @Override 
            public void finishedParsingData(HashMap<String, Object> results, Bundle extras) {
                // Expects results to hold a calendarViewsResponse map that contains calViews.
                Object calViews = ((HashMap<String, Object>)results.get("calendarViewsResponse")).get("calViews");
                ArrayList<CalendarRootPageData> res = new ArrayList<CalendarRootPageData>();
                // calViews may be a list of view maps or a single map wrapping one view under
                // vitem. Both branches copy order, desc and calType into a CalendarRootPageData,
                // so a three-element list gives three entries in res and the single form gives
                // one.
                if (calViews instanceof ArrayList) {

                    @SuppressWarnings ( "unchecked" )
                    ArrayList<HashMap<String, Object>> calViewsArrayList = (ArrayList<HashMap<String, Object>>)calViews;
                    for (int i=0;i<calViewsArrayList.size();i++){
                        HashMap<String, Object> data = calViewsArrayList.get(i);
                        CalendarRootPageData root = new CalendarRootPageData();
                        root.setOrder((String)data.get("order"));
                        root.setDesc((String)data.get("desc"));
                        root.setCalType((String)data.get("calType"));
                        res.add(root);
                    }
                } else {
                    HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>)calViews).get("vitem");
                    CalendarRootPageData root = new CalendarRootPageData();
                    root.setOrder((String)data.get("order"));
                    root.setDesc((String)data.get("desc"));
                    root.setCalType((String)data.get("calType"));
                    res.add(root);
                }
                CalendarRootPageData data = null;                
                // Each parsed view is inserted separately, tagged with the app's current
                // profileId.
                for (Iterator<CalendarRootPageData> i = res.iterator(); i.hasNext();) {
                    data = i.next();
                    app.getDataHelper().insertCalendarValue(data.getOrder(), data.getDesc(), data.getCalType(), app.profileId);
                }                
                // Records the time of this calendar load, in milliseconds.
                app.calendarLUD = System.currentTimeMillis();
            }

            @Override
            public void finishedWebPageAuthorising() {
            }

            @Override
            public void handleError(String service, final String message) {
                // Only the service name is logged, under the tag SSO.
                Dbg.v("SSO",service);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }

            @Override
            public void setSSOURL(String anUrl) {
                
            }

            @Override
            public void ssoWebViewLoadURL(String anUrl) {
                
            }
        };        
    }    

}
