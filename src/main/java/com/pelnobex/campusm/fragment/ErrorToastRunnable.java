/*
 * Runs on the UI thread when an OAuth calendar request fails: it ends the load and the refresh
 * gesture, refreshes the list through the adapter showItems set, and shows the error as a long
 * toast.
 */
package com.pelnobex.campusm.fragment;

import android.widget.Toast;

import com.pelnobex.campusm.activity.FragmentHolder;

class ErrorToastRunnable implements Runnable {
    final OAuthDatesListener listener;
    final String message;

    ErrorToastRunnable(OAuthDatesListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    public void run() {
        listener.calendarDates.hideProgressDialog();
        ((FragmentHolder) listener.calendarDates.getActivity()).setPullToRefreshComplete();
        ((CalendarDates.CalendarDateListAdapter) listener.calendarDates.dateListView.getAdapter()).notifyDataSetChanged();
        Toast.makeText(listener.calendarDates.getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
