/*
 * Gets and refreshes OAuth tokens against the baseURL from the app defaults. Both public entry
 * points start a new thread, look up the service's userid and oAuthScope, and post a form to
 * baseURL/oauth/token through requestTokens, which stores the returned tokens with
 * app.dh.setToken. Results go to refreshListener or loginListener on that worker thread. When no
 * refresh token works, showSignIn switches to the UI thread and navigates the FragmentHolder
 * activity to the sign-in page, handing it loginListener so that the returned code comes back into
 * doUdateTokenWithCode. Set the listeners before calling, since they are read only when the thread
 * runs.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * OAuth sign-in for the calendar services. Tokens live in the DataHelper tokens table under the
 * service's userid (the accessId) and oAuthScope. doReauthentication swaps a stored refresh token
 * for a new access token, or opens the sign-in page; the page hands its code to
 * loginListener.authComplete, which calls doUdateTokenWithCode to swap the code for tokens.
 */
public class OAuthHelper {
    /**
     * Read from worker threads; when it is null, results are not reported.
     */
    public OAuthLoginListener loginListener;
    public oAuthRefreshHelperListener refreshListener;

    public interface oAuthRefreshHelperListener {
        void refreshComplete(String serviceUserId);

        void refreshFailed(String serviceUserId, int rc);
    }

    public interface OAuthLoginListener {
        void authComplete(String code, String serviceId);

        void oAuthTokenComplete(String serviceUserId);

        void oAuthTokenFailed(String serviceUserId);
    }

    /**
     * On a worker thread: with a refresh token stored for accessId, asks baseURL/oauth/token for a
     * new access token and reports refreshComplete. Without one, or when the refresh fails
     * (refreshFailed), opens the sign-in page when showLogin is set.
     */
    public void doReauthentication(final String accessId, final boolean showLogin, final Activity activity) {
        // The activity's application must be cmApp, or the cast throws.
        final cmApp app = (cmApp) activity.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> details = getDetailsForUser(app, accessId);
                String scope = details.get("oAuthScope");
                HashMap<String, Object> refresh = app.getToken(accessId, "refreshToken", scope);
                if (refresh != null) {
                    // Uri.encode percent-escapes the token so characters such as + or & don't
                    // break the form.
                    int rc = requestTokens(app, accessId, scope, "grant_type=refresh_token&refresh_token=" + Uri.encode((String) refresh.get("token")));
                    if (rc == HttpURLConnection.HTTP_OK) {
                        if (refreshListener != null)
                            refreshListener.refreshComplete(accessId);
                        return;
                    }
                    if (refreshListener != null)
                        refreshListener.refreshFailed(accessId, rc);
                }
                // With no refresh token and showLogin false, neither listener hears anything.
                if (showLogin) {
                    showSignIn(activity, app, details.get("serviceId"));
                }
            }
        }).start();
    }

    /**
     * On a worker thread: swaps code for tokens at baseURL/oauth/token and stores them under the
     * userid and oAuthScope of the service serviceId, then reports oAuthTokenComplete or
     * oAuthTokenFailed with that userid. callbackType ("web") needs nothing more here.
     */
    public void doUdateTokenWithCode(final Activity activity, final String code, final String serviceId, String callbackType) {
        final cmApp app = (cmApp) activity.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> details = app.getDetailsForServiceId(serviceId);
                String userId = details.get("userid");
                // The code is percent-encoded into the form, and the tokens are stored under this
                // service's userid and scope.
                int rc = requestTokens(app, userId, details.get("oAuthScope"), "grant_type=authorization_code&code=" + Uri.encode(code));
                // The tokens are stored before this check, so a null loginListener only skips the
                // report.
                if (loginListener == null)
                    return;
                if (rc == HttpURLConnection.HTTP_OK) {
                    loginListener.oAuthTokenComplete(userId);
                } else {
                    loginListener.oAuthTokenFailed(userId);
                }
            }
        }).start();
    }

    /**
     * Opens baseURL/signin for a code on page 32, caught at baseURL/signin/done.
     */
    private void showSignIn(final Activity activity, cmApp app, final String serviceId) {
        String redirect = app.defaults.getProperty("baseURL") + "/signin/done";
        final Bundle args = new Bundle();
        args.putString("inURL", app.defaults.getProperty("baseURL") + "/signin?response_type=code&return=" + Uri.encode(redirect));
        args.putString("requestURL", redirect);
        args.putString("serviceId", serviceId);
        // The worker thread hands navigation to the UI thread; the activity must be a
        // FragmentHolder, or the cast throws there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                SSOAuthoriseWebFragment fragment = new SSOAuthoriseWebFragment();
                fragment.setLoginListener(loginListener);
                ((FragmentHolder) activity).navigate(FragmentHolder.PAGE_SSO_SIGN_IN, fragment, args);
            }
        });
    }

    /**
     * The details of the service whose userid is accessId, "CAL" first; empty when none.
     */
    private static HashMap<String, String> getDetailsForUser(cmApp app, String accessId) {
        HashMap<String, String> details = app.getDetailsForService("CAL");
        // The CAL service is checked first, and it also answers a null accessId.
        if (accessId == null || accessId.equals(details.get("userid")))
            return details;
        for (String name : app.defaults.stringPropertyNames()) {
            // service.LIB.userid=abc with accessId abc gives getDetailsForService("LIB"); the
            // service code is the text between "service." and ".userid".
            if (name.startsWith("service.") && name.endsWith(".userid") && accessId.equals(app.defaults.getProperty(name))) {
                return app.getDetailsForService(name.substring("service.".length(), name.length() - ".userid".length()));
            }
        }
        return new HashMap<String, String>();
    }

    /**
     * Posts form to the token endpoint and stores the access token (and refresh token, when
     * given). Returns the HTTP status, or -1 on an I/O error.
     */
    private static int requestTokens(cmApp app, String accessId, String scope, String form) {
        try {
            // A missing baseURL makes the URL "null/oauth/token", whose exception is caught below
            // and returns -1.
            HttpURLConnection conn = (HttpURLConnection) new URL(app.defaults.getProperty("baseURL") + "/oauth/token").openConnection();
            try {
                conn.setRequestMethod("POST");
                // The 15 s connect and 30 s read timeouts make a server that doesn't answer end as
                // -1 instead of blocking the thread.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                // The body is written and closed before getResponseCode, which sends the request.
                out.close();
                int rc = conn.getResponseCode();
                // Any status other than 200 returns without storing anything.
                if (rc != HttpURLConnection.HTTP_OK) {
                    Dbg.d("OAUTH", "token endpoint answered " + rc);
                    return rc;
                }
                JSONObject json = new JSONObject(ServiceConnect.readAll(conn.getInputStream()));
                // getString throws when access_token is missing; the catch below then returns -1
                // even though the server answered 200.
                app.dh.setToken(accessId, "accessToken", scope, json.getString("access_token"));
                // When the answer has no refresh_token, the refresh token stored earlier is kept.
                if (json.has("refresh_token")) {
                    app.dh.setToken(accessId, "refreshToken", scope, json.getString("refresh_token"));
                }
                return rc;
            } finally {
                // Disconnecting in finally releases the connection on every path, errors included.
                conn.disconnect();
            }
        } catch (Exception e) {
            Dbg.e("OAUTH", "token request failed", e);
            return -1;
        }
    }
}
