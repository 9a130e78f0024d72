/*
 * Base listener for web service results that keeps the calling activity and its cmApp, with empty
 * bodies for every callback except finishedParsingData. That method does nothing when no app is
 * set or when results contain a returnStatus entry. Otherwise it hands the results to the default
 * listener that TTServiceCreator provides for the activity.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.cmApp;

import java.io.Serializable;
import java.util.HashMap;

public abstract class TTWebServiceListener implements Serializable, TTServiceListenerInrerface{
    protected cmApp app = null;
    protected Activity act = null;
    
    /**
     * Leaves app null, so finishedParsingData returns at once for listeners built this way.
     */
    public TTWebServiceListener() {
    };
    
    @Override
    public void finishedParsingData(HashMap<String, Object> results, Bundle extras){
        if (app==null) return;
        
        if(results.get("returnStatus")!=null){
            return;
        }
        TTServiceCreator.getDefaultTTWebServiceListener(act).finishedParsingData(results, extras);
    }
    
    public TTWebServiceListener(Activity act){
        this.act = act;
        app = (cmApp)act.getApplicationContext();
    }

    @Override
    public void setSSOURL(String anUrl) {
        //nothing to do here       
    }

    @Override
    public void ssoWebViewLoadURL(String anUrl) {
      //nothing to do here       
    }

    @Override
    public void CMAUTHWebViewLoadURL(String anUrl, Bundle extras) {
      //nothing to do here       
    }

    @Override
    public void handleError(String service, String errorDetail) {
        //do nothing
    }

    @Override
    public void handleNoToken(String service) {
        //do nothing
    }

    @Override
    public void finishedWebPageAuthorising() {
        
    }     

}
