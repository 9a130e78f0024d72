/*
 * Holds the fragment it serves and forwards each refresh gesture to it, so the reload logic stays
 * in CalendarDates.
 */
package com.pelnobex.campusm.fragment;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh on the week list: FragmentHolder's refresher calls it, and it reloads the shown
 * week through CalendarDates.refreshCurrentWeek.
 */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final CalendarDates calendarDates;

    RefreshListener(CalendarDates calendarDates) {
        this.calendarDates = calendarDates;
    }

    @Override
    public void onRefresh() {
        calendarDates.refreshCurrentWeek();
    }
}
