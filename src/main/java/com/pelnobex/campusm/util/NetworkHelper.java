/*
 * Two static helpers: one asks ConnectivityManager whether the active network is connected, the
 * other appends a dom4j child element holding text when building requests.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.dom4j.Element;

/**
 * Connectivity check and request building.
 */
public class NetworkHelper {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Adds a child element named name to parent, in parent's default namespace, holding content
     * as text (an empty element when content is null), and returns it.
     */
    public static Element createdom4jElementWithContent(Element parent, String name, String content) {
        // addElement appends after existing children, so the order of calls sets the order of the
        // request's elements.
        Element element = parent.addElement(name);
        if (content != null) {
            element.setText(content);
        }
        return element;
    }
}
