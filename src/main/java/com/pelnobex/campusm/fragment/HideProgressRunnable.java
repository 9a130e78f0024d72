/*
 * Runs on the UI thread when an OAuth reply carries a returnStatus, ending the progress bar, the
 * loading flag and the pull-to-refresh gesture without drawing anything.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.activity.FragmentHolder;

class HideProgressRunnable implements Runnable {
    final OAuthDatesListener listener;

    HideProgressRunnable(OAuthDatesListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.calendarDates.hideProgressDialog();
        ((FragmentHolder)listener.calendarDates.getActivity()).setPullToRefreshComplete();
    }
}
