/*
 * Routes timetable web-service calls for the OAuth profile to an OAuthWebServiceHelper, passing
 * the access token fixed at construction with each request. A missing listener is replaced by a
 * default, and any listener that is not a TTWebServiceListener is rejected before the helper is
 * built. The default listener stores the returned calendar views as calendar root rows for
 * app.profileId and stamps calendarLUD.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.calendar.CalendarRootPageData;

import java.util.ArrayList;
import java.util.HashMap;

public class TTOAuthService extends TTService {
    private String accessToken;
    private OAuthWebServiceHelper oAuthHelper;
    public TTOAuthService(Activity activity, ProfileType profileType, String accessToken, String accessId,TTServiceListenerInrerface listener, OnUpdateListener onUpdateListener) {
        super(activity, profileType, listener, onUpdateListener);
        if (listener==null) {
            this.listener = getDefaultListener();
        } else {
            if (listener instanceof TTWebServiceListener) {
                // all ok
            } else {
                throw new IllegalArgumentException("OAuth profile and service listener mismatch");
            }
        }
        // The token may be null, since TTServiceCreator passes null when no user id or token entry
        // is found; it is passed as is to each helper call.
        this.accessToken=accessToken;
        // Built from this.listener, so a default listener chosen above receives the helper's
        // callbacks.
        oAuthHelper = new OAuthWebServiceHelper((TTWebServiceListener)this.listener, this.activity);
    }

    /**
     * callAEK and callGetDirectoryList do nothing for this profile.
     */
    @Override
    public void callAEK(String sessionId, String pageCode) {
        // Not applicable
    }

    @Override
    public void callGetCalendar(String calType) {
        // The calType argument is ignored; the views are always requested for CAL.
        oAuthHelper.callOAuthGetCalendar("CAL", accessToken);
    }

    @Override
    public void callGetDirectoryList(String baseDN, String searchFilters) {

    }

    @Override
    public void callRetrieveCalendar(String serviceCode, String calType, String start, String end, int direction) {
        oAuthHelper.callOAuthRetrieveCalendar(serviceCode, calType, start, end, direction, accessToken);
    }

    @Override
    public void callRetrieveCalendarOnThread(String serviceCode, String calType, String start, String end, int direction) {
        oAuthHelper.callOAuthRetrieveCalendarOnThread(serviceCode, calType, start, end, direction, accessToken);
    }

    @Override
    public TTWebServiceListener getDefaultListener() {
        return new TTWebServiceListener(activity) {
            @Override
            public void finishedParsingData(HashMap<String, Object> parsedData, Bundle dataStore) {
                // parsedData must contain a calendarViewsResponse map, or this lookup throws;
                // there is no early return on returnStatus here.
                Object item = ((HashMap<String, Object>) parsedData.get("calendarViewsResponse")).get("calViews");
                ArrayList<CalendarRootPageData> calRootPageData = new ArrayList<>();
                // A list means several views; otherwise calViews is a map whose vitem holds the
                // single view.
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

                // Rows go through app, the application instance set by TTService, and are keyed to
                // the current profile; calendarLUD then records the time.
                for (CalendarRootPageData calRoot : calRootPageData) {
                    app.getDataHelper().insertCalendarValue(calRoot.getOrder(), calRoot.getDesc(), calRoot.getCalType(), app.profileId);
                }
                app.calendarLUD =  System.currentTimeMillis();

            }

            @Override
            public void handleError(String type, String code) {
                // Errors are logged under the OAuth tag with their type only.
                Dbg.v("OAuth", type);
            }

            @Override
            public void handleNoToken(String webviewUrl) {

            }
        };
    }
}
