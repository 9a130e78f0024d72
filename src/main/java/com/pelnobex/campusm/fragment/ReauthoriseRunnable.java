/*
 * Starts OAuth reauthentication for the listener's user on the UI thread, with a new OAuthHelper
 * that reports back to the fragment.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.util.OAuthHelper;

class ReauthoriseRunnable implements Runnable {
    final OAuthDatesListener listener;

    ReauthoriseRunnable(OAuthDatesListener listener) {
        this.listener = listener;
    }

    public void run() {
        // The fragment keeps this helper: its authComplete needs it to exchange the code, and
        // oAuthTokenComplete or refreshComplete then reload the week.
        listener.calendarDates.oAuthHelper = new OAuthHelper();
        listener.calendarDates.oAuthHelper.loginListener = listener.calendarDates;
        listener.calendarDates.oAuthHelper.refreshListener = listener.calendarDates;
        listener.calendarDates.oAuthHelper.doReauthentication(listener.userId, true, listener.calendarDates.getActivity());
    }
}
