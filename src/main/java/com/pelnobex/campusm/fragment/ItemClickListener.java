/*
 * Turns a tap on an event row of the CalendarDates list into that event's detail view. The
 * fragment's isWideScreen flag picks between an inline pane and a full page.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.ListItemHelper;

/**
 * Opens the CalendarDetail of a tapped event, passing the CalendarItem as the Serializable
 * CALENDARITEM_KEY argument. In wide mode the detail goes into the fragment's fvDetail pane as a
 * sub-fragment; otherwise FragmentHolder shows it as its own page. Day headers are ignored.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
    final CalendarDates calendarDates;

    ItemClickListener(CalendarDates calendarDates) {
        this.calendarDates = calendarDates;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object row = parent.getItemAtPosition(position);
        // Anything the adapter returns that is not a ListItem stops here, before a bundle is
        // built.
        if (!(row instanceof ListItemHelper.ListItem))
            return;

        Bundle args = new Bundle();
        args.putSerializable(CalendarDates.CALENDARITEM_KEY, ((ListItemHelper.ListItem) row).getCalendarItem());

        if (calendarDates.isWideScreen) {
            args.putBoolean(CalendarDetail.ARG_IS_SUBFRAGMENT, true);
            CalendarDetail detail = new CalendarDetail();
            detail.setArguments(args);
            // The child manager keeps the detail inside CalendarDates, and replace swaps out any
            // earlier detail rather than stacking one per tap.
            calendarDates.getChildFragmentManager().beginTransaction()
                    .replace(R.id.fvDetail, detail)
                    .commit();
        } else {
            ((FragmentHolder) calendarDates.getActivity()).navigate(FragmentHolder.PAGE_CALENDAR_DETAIL, new CalendarDetail(), args);
        }
    }
}
