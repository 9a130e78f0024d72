/*
 * Hosts a WebView for web sign-in and intercepts the navigation that returns to the app. Both
 * shouldOverrideUrlLoading variants and onPageStarted funnel into catchReturn. catchReturn
 * compares the URL with the return address, hands the result to whichever listener is set and
 * removes the page. The listeners must be set before that return happens, because catchReturn
 * reads them only at that point.
 */
package com.pelnobex.campusm.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;

/**
 * The sign-in web page. It loads args "inURL" and watches for the return address: args
 * "requestURL", else the "return" parameter of inURL (the CMAUTH page). On that address, a "code"
 * parameter goes to the login listener (OAuth); otherwise the "session" parameter is stored in
 * SharedPreferences "cmCredentials" under "session" and the web service listener's
 * finishedWebPageAuthorising is called. Either way the page closes itself.
 */
public class SSOAuthoriseWebFragment extends Fragment {
    private TTWebServiceListener listener;
    private OAuthHelper.OAuthLoginListener loginListener;
    /**
     * Set once the return address has been handled, so it is handled only once.
     */
    private boolean done = false;

    public void setWebServiceListener(TTWebServiceListener listener) {
        this.listener = listener;
    }

    public void setLoginListener(OAuthHelper.OAuthLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String variant serves older platforms and the WebResourceRequest variant
                // newer ones. Both route to catchReturn, so the return is caught on either.
                return catchReturn(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return catchReturn(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A redirect that was not offered to shouldOverrideUrlLoading.
                if (catchReturn(url)) {
                    view.stopLoading();
                }
            }
        });
        webView.loadUrl(getArguments().getString("inURL"));
        return webView;
    }

    /**
     * True when url is the return address, which is then handled.
     */
    boolean catchReturn(String url) {
        Bundle args = getArguments();
        String requestURL = args.getString("requestURL");
        if (requestURL == null) {
            requestURL = Uri.parse(args.getString("inURL")).getQueryParameter("return");
        }
        // A prefix match lets the address carry parameters: with requestURL B/signin/done, the URL
        // B/signin/done?session=s1 matches. Returning false lets the WebView load the page
        // normally.
        if (url == null || requestURL == null || !url.startsWith(requestURL)) {
            return false;
        }
        if (done) {
            // The same return URL can reach both shouldOverrideUrlLoading and onPageStarted. Later
            // calls still report true, so onPageStarted stops loading without storing or notifying
            // again.
            return true;
        }
        done = true;
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        // The activity is read before the pop is requested, because storing the session needs a
        // Context.
        Context context = getActivity();
        // getParentFragmentManager throws when the fragment is not attached, so the pop is
        // requested only while it is attached.
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
        // A code with no login listener set falls through to the session path rather than being
        // dropped.
        if (code != null && loginListener != null) {
            loginListener.authComplete(code, args.getString("serviceId"));
            return true;
        }
        String session = uri.getQueryParameter("session");
        if (session != null && context != null) {
            context.getSharedPreferences("cmCredentials", Context.MODE_PRIVATE).edit().putString("session", session).apply();
        }
        if (listener != null) {
            // On the UI thread: the listeners reload through helpers that start their own thread,
            // or schedule a background task.
            listener.finishedWebPageAuthorising();
        }
        return true;
    }
}
