/*
 * Picks and builds the TTService for the current app from the CAL service details. getProfileType
 * chooses the profile, and createService constructs the matching subclass with the given or null
 * listeners. The getTTService overloads fill in nulls for omitted arguments. Any exception during
 * construction is printed, and null is returned.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

public class TTServiceCreator {
    private static TTService createService(Activity activity, @Nullable TTServiceListenerInrerface listenerInrerface, @Nullable OnUpdateListener onUpdateListener) {
        cmApp theApp = (cmApp) activity.getApplication();
        TTService ttService = null;
        try {
            TTService.ProfileType profileType = getProfileType(theApp);
            switch (profileType) {
                case SIMPLE:
                    ttService = new TTSimpleService(activity,profileType, listenerInrerface, onUpdateListener);
                    break;
                case SSO_PROFILE:
                    ttService = new TTSsoService(activity, profileType, listenerInrerface, onUpdateListener);
                    break;
                case CMAUTH_PROFILE:
                    ttService = new TTCMAUTHService(activity, profileType, listenerInrerface, onUpdateListener);
                    break;
                case OAUTH_PROFILE:
                    // For OAuth the token is looked up with the CAL service's userid and
                    // oAuthScope; when the user id or the token entry is missing, the service is
                    // created with a null token.
                    HashMap<String, String> ttServiceDetails = theApp.getDetailsForService("CAL");
                    String accessId = getAccessId(theApp);
                    String accessToken = null;
                    if (accessId!=null) {
                        HashMap<String, Object> tokenData = theApp.getToken(accessId, "accessToken", ttServiceDetails.get("oAuthScope"));
                        if (tokenData!=null && tokenData.containsKey("token")) {
                            accessToken = (String) tokenData.get("token");
                        }
                    }
                    ttService = new TTOAuthService(activity, profileType, accessToken, accessId, listenerInrerface, onUpdateListener);
                    break;
                case ANON_PROFILE:
                case GUEST_PROFILE:
                // The ANON, GUEST, LDAP and COUNCIL profiles share TTSimpleService with SIMPLE.
                case LDAP_PROFILE:
                case COUNCIL_PROFILE:
                    ttService = new TTSimpleService(activity, profileType, listenerInrerface, onUpdateListener);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ttService;
    }

    /**
     * Returns the CAL service's userid, or null when that key is absent.
     */
    public static String getAccessId(cmApp theApp){
        HashMap<String, String> calServiceDetails = theApp.getDetailsForService("CAL");
        String accessId = null;
        if (calServiceDetails.containsKey("userid")) {
            accessId = calServiceDetails.get("userid");
        }
        return accessId;
    }

    /**
     * Builds a service with no listeners only to return its default listener, which is null for
     * TTSimpleService.
     */
    public static TTWebServiceListener getDefaultTTWebServiceListener(Activity activity) {
        TTService ttService = getTTService(activity);
        return ttService.getDefaultListener();
    }

    /**
     * ssoHost takes precedence over accessType, so details holding both ssoHost and accessType
     * CMAUTH give SSO_PROFILE. accessType is compared case-sensitively: any value other than
     * exactly CMAUTH or OAUTH, or no value, gives SIMPLE.
     */
    public static TTService.ProfileType getProfileType(cmApp theApp){
        HashMap<String, String> calServiceDetails = theApp.getDetailsForService("CAL");
        // Based on below checks determine login instance
        String accessCode = null;
        if (calServiceDetails.containsKey("ssoHost")) {
            return TTService.ProfileType.SSO_PROFILE;
        } else {
            if (calServiceDetails.containsKey("accessType")) {
                accessCode = calServiceDetails.get("accessType");
            }
            if (accessCode!=null && accessCode.equals("CMAUTH")) {
                return TTService.ProfileType.CMAUTH_PROFILE;
            } else if(accessCode!=null && accessCode.equals("OAUTH")) {
                return TTService.ProfileType.OAUTH_PROFILE;
            } else {
                return TTService.ProfileType.SIMPLE;
            }
        }
    }

    public static TTService getTTService(Activity mainActivity){
        return createService(mainActivity,null,null);
    }

    public static TTService getTTService(Activity mainActivity, TTServiceListenerInrerface listenerInrerface){
        return createService(mainActivity,listenerInrerface,null);
    }

    public static TTService getTTService(Activity mainActivity, TTServiceListenerInrerface listenerInrerface, OnUpdateListener onUpdateListener){
        return createService(mainActivity,listenerInrerface,onUpdateListener);
    }
}
