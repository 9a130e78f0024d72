/*
 * Builds the row objects the week list adapter shows and inflates or refills their views. Header
 * and ListItem are inner classes, so each row keeps a reference to its ListItemHelper. A reused
 * view always comes from the same layout as the row, so getView looks up child views by id without
 * checking which layout it got.
 */
package com.pelnobex.campusm.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of the week list in CalendarDates: a Header per day and a ListItem per event. The rows are
 * inner classes, created as helper.new Header(...) and helper.new ListItem(...).
 */
public class ListItemHelper {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_EVENT = 1;

    /**
     * One row. getViewType is 0 or 1, as the adapter declares two view types. getView may reuse
     * convertView, which the list only hands back for a row of the same view type.
     */
    public interface Item {
        int getViewType();

        View getView(LayoutInflater inflater, View convertView);
    }

    /**
     * A day heading showing the day name and the date. Headings are not clickable:
     * ItemClickListener ignores them.
     */
    public class Header implements Item {
        private final String dateText;
        private final String dayOfWeekText;

        /**
         * app and date are taken for the caller's signature; the heading needs only the texts.
         */
        public Header(String dateText, String dayOfWeekText, cmApp app, Date date) {
            this.dateText = dateText;
            this.dayOfWeekText = dayOfWeekText;
        }

        public int getViewType() {
            return VIEW_TYPE_HEADER;
        }

        public View getView(LayoutInflater inflater, View convertView) {
            View v = convertView;
            // Inflated with a null parent, so layout params from the root of the XML are not
            // applied.
            if (v == null)
                v = inflater.inflate(R.layout.listitem_calendar_header, null);
            ((TextView) v.findViewById(R.id.tvHeaderDay)).setText(dayOfWeekText);
            ((TextView) v.findViewById(R.id.tvHeaderDate)).setText(dateText);
            return v;
        }
    }

    /**
     * An event row: "start - end" in timeFormat (HH:mm when none is set), desc1, and the location,
     * which is locAdd1, or desc2 when locAdd1 is empty. An empty location line is hidden.
     */
    public class ListItem implements Item {
        private final CalendarItem item;
        private final String timeFormat;

        /**
         * app is taken for the caller's signature; the row needs nothing from it.
         */
        public ListItem(CalendarItem item, String timeFormat, cmApp app) {
            this.item = item;
            // A null or empty pattern falls back to HH:mm, which shows for example "09:05 -
            // 10:30".
            this.timeFormat = (timeFormat == null || timeFormat.equals("")) ? "HH:mm" : timeFormat;
        }

        public CalendarItem getCalendarItem() {
            return item;
        }

        public int getViewType() {
            return VIEW_TYPE_EVENT;
        }

        public View getView(LayoutInflater inflater, View convertView) {
            View v = convertView;
            if (v == null)
                v = inflater.inflate(R.layout.listitem_calendar_event, null);
            // Pattern letters follow SimpleDateFormat in the device locale. For example, "h:mm a"
            // gives "9:05 AM" in an English locale.
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
            String start = item.getStart() != null ? sdf.format(item.getStart()) : "";
            String end = item.getEnd() != null ? sdf.format(item.getEnd()) : "";
            ((TextView) v.findViewById(R.id.tvEventTime)).setText(start + " - " + end);
            ((TextView) v.findViewById(R.id.tvEventTitle)).setText(item.getDesc1());

            String location = item.getLocAdd1();
            // For example, locAdd1 "" with desc2 "Room 4" shows "Room 4"; when both are empty the
            // line is hidden.
            if (location == null || location.equals(""))
                location = item.getDesc2();
            TextView tvLocation = (TextView) v.findViewById(R.id.tvEventLocation);
            if (location == null || location.equals("")) {
                tvLocation.setText("");
                // GONE lets the row close up. VISIBLE is set again in the else branch, because a
                // reused view may arrive hidden.
                tvLocation.setVisibility(View.GONE);
            } else {
                tvLocation.setText(location);
                tvLocation.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }
}
