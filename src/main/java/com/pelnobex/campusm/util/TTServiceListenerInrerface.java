/*
 * Callbacks a timetable service uses to report parsed data, errors, SSO and CMAUTH web-view URLs,
 * finished web-page authorisation and a missing token.
 */
package com.pelnobex.campusm.util;

import android.os.Bundle;

import java.util.HashMap;

public interface TTServiceListenerInrerface {
    void finishedParsingData(HashMap<String, Object> parsedData, Bundle dataStore);
    void handleError(String type, String code);
    void ssoWebViewLoadURL(String URL);
    void setSSOURL(String URL);
    void CMAUTHWebViewLoadURL(String webviewURL, Bundle dataStore);
    void finishedWebPageAuthorising();
    void handleNoToken(String webviewURL);
}
