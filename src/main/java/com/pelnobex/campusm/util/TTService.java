/*
 * Base class for timetable services. It keeps the activity, its application object, the listener,
 * the profile type and an update listener that subclasses use when making calls. When no
 * OnUpdateListener is supplied, the constructor installs one that only shows errors as a long
 * toast.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.widget.Toast;

import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.cmApp;

public abstract class TTService implements GenericTTServiceInterface{
    protected Activity activity;
    protected TTServiceListenerInrerface listener;
    protected cmApp app;
    public enum ProfileType {SSO_PROFILE, CMAUTH_PROFILE, OAUTH_PROFILE,LDAP_PROFILE,ANON_PROFILE, GUEST_PROFILE,COUNCIL_PROFILE, SIMPLE}
    protected ProfileType profileType;
    /**
     * Starts at -1 and is returned unchanged by statusCodeFromCalendar() unless a subclass sets
     * it.
     */
    protected int statusCodeFromCalendar=-1;
    protected OnUpdateListener onUpdateListener;

    @Override
    public OnUpdateListener getOnUpdateListener(){
        return new OnUpdateListener() {

            @Override
            public void onUpdateComplete() {

            }

            @Override
            public void onPasswordRequired(String calType){

            }

            @Override
            public void onError(String errorType) {
                if(activity!=null){
                    Toast.makeText(activity, errorType, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * activity must be non-null because its application context is read here; the listener is
     * stored as given, leaving any default to subclasses.
     */
    public TTService(Activity activity,ProfileType profileType, TTServiceListenerInrerface listener, OnUpdateListener onUpdateListener) {
        this.profileType = profileType;
        this.activity=activity;
        this.app = (cmApp) activity.getApplicationContext();
        this.listener=listener;
        if(onUpdateListener == null){
            this.onUpdateListener = getOnUpdateListener();
        }else{
            this.onUpdateListener = onUpdateListener;
        }
    }

    @Override
    public int statusCodeFromCalendar(){
        return statusCodeFromCalendar;
    }
}
