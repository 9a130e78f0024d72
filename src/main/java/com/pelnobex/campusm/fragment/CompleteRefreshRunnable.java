/*
 * Runs on the UI thread after an OAuth calendar result is handled, ending the progress bar and
 * loading flag and telling the holding activity that pull-to-refresh is done.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.activity.FragmentHolder;

class CompleteRefreshRunnable implements Runnable {
    final OAuthDatesListener listener;

    CompleteRefreshRunnable(OAuthDatesListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.calendarDates.hideProgressDialog();
        ((FragmentHolder) listener.calendarDates.getActivity()).setPullToRefreshComplete();
    }
}
