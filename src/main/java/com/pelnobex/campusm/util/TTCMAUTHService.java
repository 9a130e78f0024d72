/*
 * Routes timetable web-service calls for the CMAUTH profile to a CMAUTHWebServiceHelper built
 * around the service's listener. The constructor settles the listener first, using a default when
 * none is given and rejecting anything but a TTWebServiceListener, because the helper is bound to
 * that listener. The default listener turns a calendar-views response into calendar root rows in
 * the data helper for the current profile and stamps calendarLUD.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.HashMap;

public class TTCMAUTHService extends TTService {
    private cmApp appContext;
    private CMAUTHWebServiceHelper cmAuthHelper;
    public TTCMAUTHService(Activity activity, ProfileType profileType, TTServiceListenerInrerface listener, OnUpdateListener onUpdateListener) {
        super(activity, profileType, listener, onUpdateListener);
        // A null listener is replaced by the default before the helper is created, so the helper
        // always has a listener to call back.
        if (listener==null) {
            this.listener = getDefaultListener();
        } else {
            if (listener instanceof TTWebServiceListener) {
                // all ok
            } else {
                // Any other listener type would fail the TTWebServiceListener cast below, so it is
                // rejected here with an explicit message.
                throw new IllegalArgumentException("CMAuth profile and service listener mismatch");
            }
        }
        appContext = (cmApp) activity.getApplicationContext();
        // Uses this.listener, not the parameter, so a default chosen above is what the helper
        // calls back.
        cmAuthHelper = new CMAUTHWebServiceHelper((TTWebServiceListener)this.listener, this.activity);
    }

    /**
     * Each call method delegates unchanged to the matching CMAUTHWebServiceHelper method.
     */
    @Override
    public void callAEK(String sessionId, String pageCode) {
        cmAuthHelper.callCMAUTHAEK(sessionId, pageCode);
    }

    @Override
    public void callGetCalendar(String calType) {
        cmAuthHelper.callCMAUTHGetCalendar(calType);
    }

    @Override
    public void callGetDirectoryList(String baseDN, String searchFilters) {
        cmAuthHelper.callCMAUTHGetDirectoryList(baseDN, searchFilters);
    }

    @Override
    public void callRetrieveCalendar(String serviceCode, String calType, String start, String end, int direction) {
        cmAuthHelper.callCMAUTHRetrieveCalendar(serviceCode, calType, start, end, direction);
    }

    @Override
    public void callRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction) {
        cmAuthHelper.callCMAUTHRetrieveCalendarOnThread(serviceCode, calType, start, end, direction);
    }

    @Override
    public TTWebServiceListener getDefaultListener() {
        return new TTWebServiceListener() {
            @Override
            public void finishedParsingData(HashMap<String, Object> parsedData, Bundle dataStore) {
                // A response carrying returnStatus is left unparsed, and nothing is stored or
                // stamped.
                if (parsedData.get("returnStatus")!=null) {
                    return;
                }

                // calViews arrives as a list when several views exist and as a map holding one
                // vitem otherwise; both shapes become CalendarRootPageData entries.
                Object item = ((HashMap<String, Object>) parsedData.get("calendarViewsResponse")).get("calViews");
                ArrayList<CalendarRootPageData> calRootPageData = new ArrayList<>();
                if (item instanceof ArrayList<?>) {
                    // Looks like multiple calendar views returned
                    ArrayList<HashMap<String, Object>> calendarViewsData = (ArrayList<HashMap<String, Object>>) item;
                    for (int i = 0; i < calendarViewsData.size(); i++) {
                        HashMap<String, Object> moredetails = calendarViewsData.get(i);
                        CalendarRootPageData itemData = new CalendarRootPageData();
                        itemData.setOrder((String)moredetails.get("order"));
                        itemData.setDesc((String)moredetails.get("desc"));
                        itemData.setCalType((String) moredetails.get("calType"));
                        calRootPageData.add(itemData);
                    }
                } else {
                    // Looks like single calendar view
                    HashMap<String, Object> calendarViewsData = (HashMap<String, Object>) ((HashMap<String, Object>) item).get("vitem");
                    CalendarRootPageData itemData = new CalendarRootPageData();
                    itemData.setOrder((String)calendarViewsData.get("order"));
                    itemData.setDesc((String)calendarViewsData.get("desc"));
                    itemData.setCalType((String) calendarViewsData.get("calType"));
                    calRootPageData.add(itemData);
                }
                // Each view is stored with its order, description and calendar type under
                // appContext.profileId; calendarLUD then records when this happened.
                for (CalendarRootPageData calRoot : calRootPageData) {
                    appContext.getDataHelper().insertCalendarValue(calRoot.getOrder(), calRoot.getDesc(), calRoot.getCalType(), appContext.profileId);
                }
                appContext.calendarLUD =  System.currentTimeMillis();

            }

            @Override
            public void handleError(String type, String code) {
                // Errors are logged under the CMAUTH tag with their type only.
                Dbg.v("CMAUTH", type);
            }

            @Override
            public void finishedWebPageAuthorising() {

            }

            @Override
            public void CMAUTHWebViewLoadURL(String url, Bundle dataStore) {

            }
        };
    }
}
