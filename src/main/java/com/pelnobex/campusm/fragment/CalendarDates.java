/*
 * Shows one Monday-to-Monday week of calendar items for the calendar type in its arguments, with
 * previous and next buttons, a date picker and pull-to-refresh. Each way of moving sets focusDate,
 * derives startDate and endDate from it, and checks the app-wide cache keyed on calType and the
 * converted week start. A fresh or offline hit is drawn directly; otherwise loadCalendar fetches
 * on a background thread through SSO, CMAUTH, OAuth or a SOAP call, caches the items and draws
 * them only if that week is still shown. View changes are posted to handler, and the loading flag
 * with loadLock lets goToDate wait for a running load.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.ListItemHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ScreenInformation;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.OAuthWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Implements both OAuth listener interfaces so that reauthentication started from loadCalendar or
 * ReauthoriseRunnable reports back to this fragment, whose callbacks then rerun the load for the
 * current week.
 */
public class CalendarDates extends Fragment implements Serializable, OAuthHelper.oAuthRefreshHelperListener, OAuthHelper.OAuthLoginListener {

    public static final String CALENDARITEM_KEY = "calendarItems";
    /**
     * Arguments key whose string array onCreateView reads to build rootData.
     */
    public static final String ROOTDATA_KEY = "root";
    /**
     * Loaded by the first onCreateView in the process from the raw defaults resource and shared by
     * every instance. It is assigned before loading, so a failed load leaves an empty set that
     * later views do not retry.
     */
    public static Properties colorList;
    private View masterView;
    /**
     * Built from the arguments in onCreateView. Its calType selects the service and forms every
     * cache key, and its desc becomes the action bar title and the insight page name.
     */
    CalendarRootPageData rootData;
    private cmApp app;
    /**
     * Monday 00:00 local time of the shown week. Each load captures this value when it starts and
     * compares it on arrival, so a result for a week the user has left is cached but not drawn.
     */
    Date startDate;
    /**
     * Seven calendar days after startDate, so the following Monday 00:00. It is sent as the
     * request end and shown one day earlier in the title.
     */
    private Date endDate;
    /**
     * The day the user asked for; every path derives startDate from it. onCreateView resets it to
     * now, even when startDate was restored from saved state.
     */
    private Date focusDate;
    private LayoutInflater inflater;
    private ViewFlipper viewFlipper;
    private ImageButton prevButton, nextButton;
    private TextView titleView;
    private ActionBar actionBar;
    /**
     * Replaced with a new adapter each time showItems builds a page.
     */
    CalendarDateListAdapter listAdapter;
    private ProgressBar loadingBar;
    /**
     * Created in onCreateView on the UI thread. Every view change from a background thread is
     * posted here, so no method that posts may run before onCreateView.
     */
    private Handler handler;
    /**
     * Kept so the SSO and CMAUTH sign-in hand-offs can dismiss an open picker before navigating to
     * their sign-in pages.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * The list of the page most recently built by showItems. It is the view registered with the
     * activity's pull-to-refresh, and it is unregistered again when a new page replaces it or the
     * fragment is destroyed.
     */
    ListView dateListView;
    private ScreenInformation screenInfo;
    private SSOWebServiceHelper ssoHelper;
    OAuthWebServiceHelper oAuthWebHelper;
    private CMAUTHWebServiceHelper cmAuthHelper;
    OAuthHelper oAuthHelper;
    /**
     * Set by the SSO listener's setSSOURL and passed as requestURL when that listener opens its
     * sign-in page.
     */
    private String ssoUrl;
    /**
     * Copied from rootData at the start of each loadCalendar; the SOAP Not authorised password
     * prompt reads this copy.
     */
    private String calType = "";
    private Calendar pickedDate = null;
    /**
     * Set in onResume from the screen information; showItems uses it to add a list selector and
     * pre-check a row.
     */
    boolean isWideScreen = false;
    /**
     * True from the start of loadCalendar until the load ends: showCalendarItems has drawn a
     * result, or hideProgressDialog has run. It is read and written only through setLoading and
     * isLoading, which lock the fragment.
     */
    private boolean loading = false;
    /**
     * goToDate waits on this while a load is running, and showCalendarItems and
     * hideProgressDialog notify it.
     */
    private Object loadLock = new Object();

    /**
     * Parses a timestamp string that carries its own time zone through DateHelper. Any exception
     * is printed and null is returned, so callers must expect null instead of an exception.
     */
    public static Date convertDateString(String date) {
        Date result = null;
        try {
            Calendar cal = DateHelper.getCalFromStringIncludeTimeZone(date);
            result = cal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the shown week as epoch milliseconds; onCreateView reads them back so a recreated
     * view shows the same week rather than the current one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (startDate != null)
            outState.putLong("dateStart", startDate.getTime());
        if (endDate != null)
            outState.putLong("dateEnd", endDate.getTime());
    }

    /**
     * Pull-to-refresh entry. When online it rebuilds the week from focusDate and fetches with
     * direction 0 without checking the cache; offline it only ends the refresh gesture.
     */
    public void refreshCurrentWeek() {
        if (NetworkHelper.isNetworkConnected(getActivity())) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    startDate = getStartMonday(focusDate);
                    endDate = getEndSunday(startDate);
                    loadCalendar(0);
                }
            });
            thread.start();
        } else {
            ((FragmentHolder) getActivity()).setPullToRefreshComplete();
        }
    }

    public void moveToPreWeek() {
        // Ignored while the progress bar is not GONE, that is from the moment a posted
        // showProgressDialog takes effect until hideProgressDialog runs, so taps during a load do
        // not start a second one.
        if (loadingBar.getVisibility() != View.GONE)
            return;
        showProgressDialog();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Steps from startDate at midnight back seven calendar days. Adding to DATE keeps
                // midnight across a daylight-saving change, where subtracting 7 times 24 hours
                // would land an hour off. Example: a Monday 00:00 start gives the Monday 00:00 one
                // week earlier.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DATE, -7);
                focusDate = calendar.getTime();
                startDate = getStartMonday(focusDate);
                endDate = getEndSunday(startDate);
                String calType = rootData.getCalType();
                // Cache key: calType, a colon, and the week start as converted by
                // CombiCalendarHelper. loadCalendar and OAuthDatesListener store their results
                // under keys of the same form.
                String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());
                ArrayList<CalendarItem> calItems = app.calendarItems.get(key);
                Long lastupdate = app.calendarItemsLUD.get(key);

                // startupTime is multiplied by 1000 to compare with the millisecond stamps stored
                // by the loads, so a week fetched at or after that time is reused. A missing list
                // still draws an empty week, with -1L as the stamp when the week was never
                // fetched.
                if ((lastupdate != null && lastupdate >= (app.startupTime * 1000L)) || (NetworkHelper.isNetworkConnected(getActivity()) == false)) {
                    // If we have a time stamp since the load time or no network connection,  skip to using cache if possible.
                    if (calItems != null) {
                        showCalendarItems(calItems, 1, lastupdate);
                    } else {
                        if (lastupdate != null) {
                            showCalendarItems(new ArrayList<CalendarItem>(), 1, lastupdate);
                        } else {
                            showCalendarItems(new ArrayList<CalendarItem>(), 1, -1L);
                        }
                    }
                    // The cached path never sets the loading flag, but showCalendarItems and this
                    // call are posted in this order, so the page is drawn before the bar hides and
                    // the flag clears.
                    hideProgressDialog();
                } else {
                    // Direction 1 makes showItems slide the new page in from the left, as for an
                    // earlier week.
                    loadCalendar(1);
                }
            }
        });
        thread.start();
    }

    /**
     * Locks on the fragment object itself, so any other code synchronizing on the fragment shares
     * this lock. loadCalendar sets the flag, and the posted runnables in showCalendarItems and
     * hideProgressDialog clear it on the UI thread.
     */
    static void setLoading(CalendarDates fragment, boolean loading) {
        synchronized (fragment) {
            fragment.loading = loading;
        }
    }

    static boolean isLoading(CalendarDates fragment) {
        synchronized (fragment) {
            return fragment.loading;
        }
    }

    /**
     * Same steps as moveToPreWeek, but seven days forward and with direction 2, which slides the
     * new page in from the right.
     */
    public void moveToNextWeek() {
        if (loadingBar.getVisibility() != View.GONE)
            return;
        showProgressDialog();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DATE, 7);
                focusDate = calendar.getTime();
                startDate = getStartMonday(focusDate);
                endDate = getEndSunday(startDate);
                String calType = rootData.getCalType();
                String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());
                ArrayList<CalendarItem> calItems = app.calendarItems.get(key);
                Long lastupdate = app.calendarItemsLUD.get(key);

                if ((lastupdate != null && lastupdate >= (app.startupTime * 1000L))
                        || (NetworkHelper.isNetworkConnected(getActivity()) == false)) {
                    // If we have a time stamp since the load time or no network connection,  skip to using cache if possible.
                    if (calItems != null) {
                        showCalendarItems(calItems, 2, lastupdate);
                    } else {
                        if (lastupdate != null) {
                            showCalendarItems(new ArrayList<CalendarItem>(), 2, lastupdate);
                        } else {
                            showCalendarItems(new ArrayList<CalendarItem>(), 2, -1L);
                        }
                    }
                    hideProgressDialog();
                } else {
                    loadCalendar(2);
                }
            }
        });
        thread.start();
    }

    /**
     * Listener for the FixedDatePickerDialog built by onCreateDialog. It zeroes the time of day on
     * the picked date, stores it in pickedDate and focusDate, then runs goToDate.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            pickedDate = Calendar.getInstance();
            pickedDate.set(Calendar.YEAR, year);
            pickedDate.set(Calendar.MONTH, month);
            pickedDate.set(Calendar.DAY_OF_MONTH, day);
            pickedDate.set(Calendar.HOUR_OF_DAY, 0);
            pickedDate.set(Calendar.MINUTE, 0);
            pickedDate.set(Calendar.SECOND, 0);
            pickedDate.set(Calendar.MILLISECOND, 0);
            focusDate = pickedDate.getTime();
            System.out.println("GoTo Date:" + focusDate.toString());
            goToDate();
        }
    };

    /**
     * Formats a date through DateHelper.getTimeStamp using a calendar in the default time zone;
     * loadCalendar sends startDate and endDate in this form.
     */
    public String getDateString(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return DateHelper.getTimeStamp(cal);
    }

    /**
     * Adds seven calendar days, so a Monday 00:00 start gives the next Monday 00:00, which callers
     * treat as an exclusive end.
     */
    public Date getEndSunday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 7);
        return calendar.getTime();
    }

    /**
     * Returns 00:00 on the Monday of the week that holds date. Weeks start on Monday whatever the
     * default locale says, so a Sunday resolves to the Monday before it.
     */
    public Date getStartMonday(Date date) {
        Calendar monday = Calendar.getInstance();
        monday.setTime(date);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        // Must come before the DAY_OF_WEEK set. With a Sunday-first default locale, a Sunday would
        // otherwise resolve to the Monday after it instead of before it.
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return monday.getTime();
    }

    /**
     * Shows the week holding focusDate with direction 0. If a load is running, it first waits on
     * loadLock until that load has ended, so the new week is drawn after the earlier result. An
     * interrupt just ends the wait.
     */
    public void goToDate() {
        // Unlike the week buttons there is no progress-bar guard here; the wait below is what
        // orders this week after a running load.
        showProgressDialog();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (loadLock) {
                    // The while rechecks the flag after each wakeup, since notifyAll wakes every
                    // waiter and a wakeup can be spurious.
                    while (isLoading(CalendarDates.this)) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // The new week is derived only after the wait, so a load that was running still
                // finds startDate equal to its own week and draws its result.
                startDate = getStartMonday(focusDate);
                endDate = getEndSunday(startDate);
                String calType = rootData.getCalType();
                String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());
                ArrayList<CalendarItem> calItems = app.calendarItems.get(key);
                Long lastupdate = app.calendarItemsLUD.get(key);

                if ((lastupdate != null && lastupdate >= (app.startupTime * 1000L))
                        || (NetworkHelper.isNetworkConnected(getActivity()) == false)) {
                    // If we have a time stamp since the load time or no network connection,  skip to using cache if possible.
                    if (calItems != null) {
                        showCalendarItems(calItems, 0, lastupdate);
                    } else {
                        if (lastupdate != null) {
                            showCalendarItems(new ArrayList<CalendarItem>(), 0, lastupdate);
                        } else {
                            showCalendarItems(new ArrayList<CalendarItem>(), 0, -1L);
                        }
                    }
                    hideProgressDialog();
                } else {
                    loadCalendar(0);
                }
            }
        });
        thread.start();
    }

    /**
     * Id 0 builds a FixedDatePickerDialog opened on today and wired to the dateSetListener field;
     * any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                pickedDate = Calendar.getInstance();
                int year = pickedDate.get(Calendar.YEAR);
                int month = pickedDate.get(Calendar.MONTH);
                int day = pickedDate.get(Calendar.DAY_OF_MONTH);
                return new FixedDatePickerDialog(getActivity(), dateSetListener, year, month, day);
        }
        return null;
    }

    /**
     * Static so posted runnables can build a page for the given fragment. It inflates a fresh
     * page, moves pull-to-refresh from the old list to the new one, fills seven day sections from
     * the items and places the page in viewFlipper according to direction.
     */
    static void showItems(CalendarDates fragment, ArrayList<CalendarItem> items, int direction) {
        View pushItemView = fragment.inflater.inflate(R.layout.listitem_calendar_view_list, null);
        // Unregister the old list first so the refresher does not keep driving a list that is
        // leaving the screen.
        if (fragment.dateListView != null && fragment.getActivity() != null) {
            ((FragmentHolder) fragment.getActivity()).removeRefreshableViewFromRefresher(fragment.dateListView);
        }

        fragment.dateListView = (ListView) pushItemView.findViewById(R.id.datelist);
        // A failed registration is printed and ignored; the page is still drawn, only without
        // pull-to-refresh.
        try {
            ((FragmentHolder) fragment.getActivity()).addRefreshableViewToRefresher(fragment.dateListView, new RefreshListener(fragment));
        } catch (Exception e) {
            e.printStackTrace();
        }

        fragment.dateListView.setOnItemClickListener(new ItemClickListener(fragment));

        if (fragment.isWideScreen)
            fragment.dateListView.setSelector(fragment.getResources().getDrawable(R.drawable.listitem_selector));

        ArrayList<ListItemHelper.Item> dayItemList = new ArrayList<ListItemHelper.Item>();
        // Sorts the caller's list in place in CalendarItem's natural order, so rows within a day
        // follow that order. When the list came from app.calendarItems, the cached list is
        // reordered too.
        Collections.sort(items);

        Calendar startCalPicked = Calendar.getInstance();
        startCalPicked.setTime(fragment.startDate);
        Calendar endCalPicked = Calendar.getInstance();
        endCalPicked.setTime(fragment.endDate);

        // Go to the Monday prior to start of the date called for.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fragment.startDate);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        ListItemHelper helper = new ListItemHelper();

        // Both formats use the default locale. The date text serves as the header label and also
        // as the key that matches items to their day.
        SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        String timeFormat = fragment.app.defaults.getProperty("calendarTimeFormat");

        // One pass per day from the Monday: a header row, then each item whose start formats to
        // the same dd MMMM yyyy text. Example: three items on Tuesday and none elsewhere give 10
        // rows, with Tuesday's header at position 1. Items starting outside the week match no day
        // and are left out.
        for (int i = 0; i < 7; i++) {
            String dayOfWeekText = dayOfWeekFormat.format(calendar.getTime());
            String dateText = dateFormat.format(calendar.getTime());
            ListItemHelper.Header headerItem = helper.new Header(dateText, dayOfWeekText, fragment.app, calendar.getTime());
            dayItemList.add(headerItem);

            ArrayList<CalendarItem> copy = new ArrayList<CalendarItem>(items);
            for (CalendarItem item : copy) {
                if (dateFormat.format(item.getStart()).equals(dateText)) {
                    ListItemHelper.ListItem daysListItems = helper.new ListItem(item, timeFormat, fragment.app);
                    dayItemList.add(daysListItems);
                }
            }
            // DATE rather than 24 hours keeps each step on the next calendar day across a
            // daylight-saving change.
            calendar.add(Calendar.DATE, 1);
        }

        // showCalendarItems sets the title just before calling here, so the tag carries this
        // page's week range.
        String tag = ((TextView) fragment.masterView.findViewById(R.id.title)).getText().toString();
        pushItemView.setTag(tag);
        // 0 and 3 replace every page without animation; 1 and 2 add the page and animate to it,
        // entering from the left for 1 and from the right for 2. Any other value leaves the
        // flipper as it was.
        switch (direction) {
            case 0:
                fragment.viewFlipper.removeAllViews();
                fragment.viewFlipper.addView(pushItemView);
                break;
            case 1:
                if (fragment.viewFlipper.getChildCount() > 1) {
                    for (int i = 1; i < fragment.viewFlipper.getDisplayedChild(); i++) {
                        fragment.viewFlipper.removeViewAt(i);
                    }
                }
                fragment.viewFlipper.setInAnimation(fragment.inFromLeftAnimation());
                fragment.viewFlipper.setOutAnimation(fragment.outToRightAnimation());
                fragment.viewFlipper.addView(pushItemView);
                fragment.viewFlipper.showNext();
                break;
            case 2:
                if (fragment.viewFlipper.getChildCount() > 1) {
                    for (int i = 1; i < fragment.viewFlipper.getDisplayedChild(); i++) {
                        fragment.viewFlipper.removeViewAt(i);
                    }
                }
                fragment.viewFlipper.setInAnimation(fragment.inFromRightAnimation());
                fragment.viewFlipper.setOutAnimation(fragment.outToLeftAnimation());
                fragment.viewFlipper.addView(pushItemView);
                fragment.viewFlipper.showNext();
                break;
            case 3:
                fragment.viewFlipper.removeAllViews();
                fragment.viewFlipper.addView(pushItemView);
                break;
        }

        try {
            // Adapter creation or binding failures are printed, and the rest of the method still
            // runs.
            fragment.listAdapter = fragment.new CalendarDateListAdapter(fragment.getActivity(),
                    R.string.app_name, dayItemList);
            fragment.dateListView.setAdapter(fragment.listAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Position 1 is the first row after Monday's header, so on wide screens the first Monday
        // item starts checked, or Tuesday's header when Monday has none.
        if (fragment.isWideScreen && fragment.listAdapter.getCount() > 0 && !fragment.dateListView.isSelected()) {
            // This will select the first item in the listView initially, for wide screen.
            fragment.dateListView.setItemChecked(1, true);
        }

        if (fragment.listAdapter != null) {
            fragment.listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Both this click listener and onOptionsItemSelected open the picker for action_date.
     * Returning true consumes the click, so onOptionsItemSelected does not open a second one.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calendar_week, menu);
        menu.findItem(R.id.action_date).setTitle(DataHelper.getDatabaseString(getString(R.string.lp_gotoDate)));
        menu.findItem(R.id.action_date).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showDatePicker();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        masterView = inflater.inflate(R.layout.fragment_master_detail, container, false);
        View pushItemView = inflater.inflate(R.layout.fragment_calendar_date_view, container, false);

        handler = new Handler();

        // Only the dates are restored; focusDate is reset to now a few steps below.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("dateStart"))
                this.startDate = new Date(savedInstanceState.getLong("dateStart"));
            if (savedInstanceState.containsKey("dateEnd"))
                this.endDate = new Date(savedInstanceState.getLong("dateEnd"));
        }

        screenInfo = new ScreenInformation(getActivity());

        if (colorList == null) {
            colorList = new Properties();
            try {
                InputStream in = getResources().openRawResource(R.raw.defaults);

                colorList.load(in);
                in.close();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The cmApp instance holds the shared calendar cache, its fetch times, the startup time
        // and the service details that every load reads.
        app = (cmApp) getActivity().getApplication();
        this.inflater = inflater;
        rootData = new CalendarRootPageData(getArguments().getStringArray(ROOTDATA_KEY));
        actionBar = ((FragmentHolder) getActivity()).getSupportActionBar();
        loadingBar = (ProgressBar) pushItemView.findViewById(R.id.pbLoading);
        focusDate = Calendar.getInstance().getTime();
        // startDate and endDate are computed only when saved state did not supply them.
        if (startDate == null)
            startDate = getStartMonday(focusDate);
        if (endDate == null)
            endDate = getEndSunday(startDate);
        viewFlipper = (ViewFlipper) pushItemView.findViewById(R.id.viewFlipper);

        nextButton = (ImageButton) pushItemView.findViewById(R.id.next);
        nextButton.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_gotoNextWeek)));
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                moveToNextWeek();
            }
        });

        prevButton = (ImageButton) pushItemView.findViewById(R.id.pre);
        prevButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                moveToPreWeek();
            }
        });
        prevButton.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_gotoPrevWeek)));

        titleView = (TextView) pushItemView.findViewById(R.id.title);

        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Load the startup date information.
        String calType = rootData.getCalType();
        String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());

        ArrayList<CalendarItem> calItems = app.calendarItems.get(key);
        Long lastupdate = app.calendarItemsLUD.get(key);

        // Same cache rule as the week moves, here on the UI thread. showCalendarItems posts its
        // work, so it runs after pushItemView is added to fvMaster below and masterView can find
        // the title.
        if ((lastupdate != null && lastupdate >= (app.startupTime * 1000L))
                || (NetworkHelper.isNetworkConnected(getActivity()) == false)) {
            // If we have a time stamp since the load time or no network connection,  skip to using cache if possible.
            if (calItems != null) {
                showCalendarItems(calItems, 0, lastupdate);
            } else {
                if (lastupdate != null) {
                    showCalendarItems(new ArrayList<CalendarItem>(), 0, lastupdate);
                } else {
                    showCalendarItems(new ArrayList<CalendarItem>(), 0, -1L);
                }
            }
        } else {
            // The SOAP branch of loadCalendar makes a blocking network call, which Android does
            // not allow on the UI thread, so the load gets its own thread.
            Thread runThread = new Thread(new Runnable() {
                public void run() {
                    loadCalendar(0);
                }
            });
            runThread.start();
            showProgressDialog();
        }

        FrameLayout fvMaster = (FrameLayout) masterView.findViewById(R.id.fvMaster);
        fvMaster.addView(pushItemView);

        setHasOptionsMenu(true);

        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, rootData.getDesc());

        // The fragment object, with its dates and helpers, outlives activity recreation;
        // onCreateView still runs again and rebuilds the views.
        setRetainInstance(true);

        return masterView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dateListView != null) {
            ((FragmentHolder) getActivity()).removeRefreshableViewFromRefresher(dateListView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_date) {
            showDatePicker();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        actionBar.setTitle(rootData.getDesc());
        if (screenInfo.getScreenSize() >= 1 && screenInfo.getScreenOrientation() == 1) {
            masterView.findViewById(R.id.fvDetail).setVisibility(View.VISIBLE);
            isWideScreen = true;
        } else {
            masterView.findViewById(R.id.fvDetail).setVisibility(View.GONE);
            isWideScreen = false;
        }
    }

    /**
     * Each slide moves one full parent width over 300 ms with an accelerating interpolator.
     * showItems pairs inFromRight with outToLeft for later weeks and inFromLeft with outToRight
     * for earlier ones.
     */
    protected Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    protected Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoLeft.setDuration(300);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    protected Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(300);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    protected Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoRight.setDuration(300);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Posted rather than run directly so background threads can call it. The bar becomes visible
     * only when the UI thread runs it, and the week buttons check that visibility.
     */
    public void showProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Holds a mix of header and item rows from ListItemHelper; each row builds its own view in
     * getView, reusing convertView when it can.
     */
    protected class CalendarDateListAdapter extends ArrayAdapter<ListItemHelper.Item> {

        private final ArrayList<ListItemHelper.Item> items;

        public CalendarDateListAdapter(Context context, int textViewResourceId, ArrayList<ListItemHelper.Item> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Gives the same row as getItem.
         */
        public ListItemHelper.Item getElementByIndex(int position) {
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemHelper.Item item = getItem(position);
            return item.getView(inflater, convertView);
        }

        /**
         * ListView requires every getItemViewType result to be below this count, so row view types
         * must be 0 or 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public ListItemHelper.Item getItem(int position) {
            return items.get(position);
        }
    }

    /**
     * Entry point for every result, callable from any thread. On the UI thread it sets the week
     * title and the last-updated text from timeStamp (-1L when never loaded), draws the page, then
     * clears the loading flag and wakes goToDate waiters. If the fragment is no longer added,
     * nothing happens and the loading flag stays as it was.
     */
    final void showCalendarItems(final ArrayList<CalendarItem> items, final int direction, final long timeStamp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                TextView tvAction = (TextView) masterView.findViewById(R.id.title);
                String startString = app.getDateFormat("dateFormat", startDate, getActivity().getBaseContext());
                // Step back one calendar day from endDate as we're displaying an inclusive 7 days.
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endDate);
                endCal.add(Calendar.DATE, -1);
                Date tempEndDate = endCal.getTime();

                // Example: an endDate of Monday 00:00 gives Sunday 00:00, also in a week whose
                // Sunday is 23 hours long, so the title reads Monday - Sunday.
                String endString = app.getDateFormat("dateFormat", tempEndDate, getActivity().getBaseContext());
                tvAction.setText(startString +
                        " - " + endString);

                TextView tvStatus = (TextView) masterView.findViewById(R.id.lastudatedtext);
                String dateString = DateHelper.getDateDiff(timeStamp, getActivity().getApplicationContext());

                tvStatus.setText(dateString);
                // The page is drawn before the flag clears, so a goToDate woken below runs only
                // after this page is in place and its own page follows it.
                showItems(CalendarDates.this, items, direction);

                setLoading(CalendarDates.this, false);
                synchronized (loadLock) {
                    loadLock.notifyAll();
                }
            }

        });
    }

    /**
     * Posted like showProgressDialog. moveToPreWeek and moveToNextWeek refuse to start until this
     * has run. Every load ends with it, drawn or not, so it also ends the loading flag and wakes
     * goToDate waiters.
     */
    public void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);
                setLoading(CalendarDates.this, false);
                synchronized (loadLock) {
                    loadLock.notifyAll();
                }
            }
        });
    }

    // Implement TT OAuth listener
    public void refreshComplete(String serviceUserId) {
        loadCalendar(oAuthWebHelper.statusCodeFromCalendar());
    }

    /**
     * Only logs. The load had already ended before reauthentication began, so the page keeps what
     * it last showed.
     */
    public void refreshFailed(String serviceUserId, int rc) {
        Dbg.d("OAUTH", "Couldn't refresh token");
    }

    /**
     * Fetches the week from startDate to endDate from the service configured for rootData's
     * calType. The SOAP branch calls the service on the current thread, so callers run it off the
     * UI thread. The SSO, CMAUTH and OAuth branches finish in listener callbacks.
     */
    private void loadCalendar(final int directionToShow) {
        String calType = this.calType = rootData.getCalType();

        HashMap<String, String> details = app.getDetailsForService(calType);
        final String userId;
        // userId is null when the service details have no userid entry.
        if (details.containsKey("userid")) {
            userId = details.get("userid");
        } else {
            userId = null;
        }

        // Set before any request. showCalendarItems or hideProgressDialog clears it and releases
        // goToDate waiters.
        setLoading(CalendarDates.this, true);
        // The week asked for: its answer is cached under it, and shown only while it is shown.
        final Date weekStart = startDate;

        // ssoHost is checked first, so a service with both ssoHost and an accessType goes the SSO
        // way.
        if (details.containsKey("ssoHost")) { // We're an SSO Service, so call the SSO WS.
            ssoHelper = new SSOWebServiceHelper(new TTWebServiceListener(getActivity()) {

                @Override
                public void finishedParsingData(HashMap<String, Object> responseMap, Bundle reqObject) {
                    HashMap<String, Object> response = (HashMap<String, Object>) responseMap.get("retrieveCalendarResponse");
                    // A list becomes one item per entry, a map adds its single calitem entry, and
                    // any other value gives an empty list.
                    Object event = response.get("calendar");
                    ArrayList<CalendarItem> calItems = new ArrayList<CalendarItem>();
                    if (event instanceof ArrayList<?>) {
                        ArrayList<HashMap<String, String>> calList = (ArrayList<HashMap<String, String>>) event;

                        for (int i = 0; i < calList.size(); i++) {
                            HashMap<String, String> item = calList.get(i);
                            CalendarItem calItem = new CalendarItem();
                            calItem.setCalendarItemDetails(item, rootData.getCalType());
                            calItems.add(calItem);
                        }
                    } else if (event instanceof HashMap<?, ?>) {
                        HashMap<String, Object> calendar = (HashMap<String, Object>) event;
                        HashMap<String, String> item = (HashMap<String, String>) calendar.get("calitem");
                        CalendarItem calItem = new CalendarItem();
                        calItem.setCalendarItemDetails(item, rootData.getCalType());
                        calItems.add(calItem);
                    }
                    String calType = rootData.getCalType();
                    // The key names the week that was asked for, even if another is shown by now.
                    String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(weekStart.getTime());
                    Date now = new Date();
                    long tNow = now.getTime();
                    // Reminders update on every fetch, before caching: check-in reminders only
                    // when the profile has an AM menu item, attendance reminders only when
                    // ATM2_ENABLED.
                    if (app.dh.haveMenuItemWithCode(app.profileId, "AM")) {
                        app.updateCalCheckInReminder(key, rootData.getCalType(), calItems);
                    }
                    if (app.ATM2_ENABLED) {
                        AttendanceNotificationManagerV2 mgr = new AttendanceNotificationManagerV2(app);
                        mgr.setATM2NotificationReminders(key, calItems);
                    }
                    // The list and its fetch time go into the shared cache, so later visits to
                    // this week in the same app run reuse it without a request.
                    app.calendarItems.put(key, calItems);
                    app.calendarItemsLUD.put(key, tNow);

                    // Date.equals compares milliseconds, so the result is drawn only if the user
                    // has not moved to another week since the request began; it is cached either
                    // way.
                    if (weekStart.equals(startDate))
                        showCalendarItems(calItems, ssoHelper.statusCodeFromCalendar(), tNow);

                    app.saveCalItemsState(key);

                    // hideProgressDialog runs even when nothing was drawn, which clears the
                    // loading flag and wakes a waiting goToDate.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressDialog();
                            ((FragmentHolder) getActivity()).setPullToRefreshComplete();
                        }
                    });

                }

                @Override
                public void finishedWebPageAuthorising() {
                    // After web sign-in finishes, the whole load runs again with the helper's
                    // statusCodeFromCalendar as the direction.
                    loadCalendar(ssoHelper.statusCodeFromCalendar());
                }

                @Override
                public void handleError(final String errorMsg, String helpUrl) {
                    // Ends the load, refreshes the list and shows the message. The adapter cast
                    // expects showItems to have built the list already.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressDialog();
                            ((CalendarDateListAdapter) dateListView.getAdapter()).notifyDataSetChanged();
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();

                        }
                    });
                }

                @Override
                public void setSSOURL(String ssoURL) {
                    ssoUrl = ssoURL;
                }

                @Override
                public void ssoWebViewLoadURL(final String url) {

                    // An open picker is dismissed before the sign-in page replaces this screen.
                    if (datePickerDialog != null && datePickerDialog.isShowing()) {
                        datePickerDialog.dismiss();
                    }

                    Bundle args = new Bundle();
                    args.putString("inURL", url);
                    args.putString("requestURL", ssoUrl);
                    SSOAuthoriseWebFragment fragment = new SSOAuthoriseWebFragment();
                    // The sign-in fragment reports back to this same listener, so
                    // finishedWebPageAuthorising reruns the load.
                    fragment.setWebServiceListener(this);
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.PAGE_SSO_SIGN_IN, fragment, args);
                }

            }, getActivity());
            ssoHelper.callSSORetrieveCalendar(calType, rootData.getCalType(), getDateString(startDate), getDateString(endDate), directionToShow);
        } else if (details.containsKey("accessType") && details.get("accessType").equals("CMAUTH")) {
            // Same parse, cache, reminder and draw steps as the SSO listener, for services whose
            // accessType is CMAUTH.
            cmAuthHelper = new CMAUTHWebServiceHelper(new TTWebServiceListener(getActivity()) {

                @Override
                public void finishedParsingData(HashMap<String, Object> responseMap, Bundle reqObject) {
                    HashMap<String, Object> response = (HashMap<String, Object>) responseMap.get("retrieveCalendarResponse");
                    Object event = response.get("calendar");
                    ArrayList<CalendarItem> calItems = new ArrayList<CalendarItem>();
                    if (event instanceof ArrayList<?>) {
                        ArrayList<HashMap<String, String>> calList = (ArrayList<HashMap<String, String>>) event;

                        for (int i = 0; i < calList.size(); i++) {
                            HashMap<String, String> item = calList.get(i);
                            CalendarItem calItem = new CalendarItem();
                            calItem.setCalendarItemDetails(item, rootData.getCalType());
                            calItems.add(calItem);
                        }
                    } else if (event instanceof HashMap<?, ?>) {
                        HashMap<String, Object> calendar = (HashMap<String, Object>) event;
                        HashMap<String, String> item = (HashMap<String, String>) calendar.get("calitem");
                        CalendarItem calItem = new CalendarItem();
                        calItem.setCalendarItemDetails(item, rootData.getCalType());
                        calItems.add(calItem);
                    }

                    String calType = rootData.getCalType();
                    String key = calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(weekStart.getTime());
                    Date now = new Date();
                    long tNow = now.getTime();

                    if (app.dh.haveMenuItemWithCode(app.profileId, "AM")) {
                        app.updateCalCheckInReminder(key, rootData.getCalType(), calItems);
                    }
                    if (app.ATM2_ENABLED) {
                        AttendanceNotificationManagerV2 mgr = new AttendanceNotificationManagerV2(app);
                        mgr.setATM2NotificationReminders(key, calItems);
                    }
                    app.calendarItems.put(key, calItems);
                    app.calendarItemsLUD.put(key, tNow);

                    if (weekStart.equals(startDate))
                        showCalendarItems(calItems, cmAuthHelper.statusCodeFromCalendar(), tNow);

                    app.saveCalItemsState(key);

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressDialog();
                            ((FragmentHolder) getActivity()).setPullToRefreshComplete();
                        }
                    });
                }

                @Override
                public void finishedWebPageAuthorising() {
                    loadCalendar(cmAuthHelper.statusCodeFromCalendar());
                }

                @Override
                public void handleError(final String errorMsg, String helpUrl) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressDialog();
                            ((CalendarDateListAdapter) dateListView.getAdapter()).notifyDataSetChanged();
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void CMAUTHWebViewLoadURL(String url, Bundle reqObject) {
                    if (datePickerDialog != null && datePickerDialog.isShowing()) {
                        datePickerDialog.dismiss();
                    }

                    Bundle args = new Bundle();
                    args.putString("inURL", url);
                    args.putString("serviceAccessId", userId);
                    // This listener travels in the arguments as a Serializable, together with
                    // userId as serviceAccessId, to the CMAUTH sign-in page.
                    args.putSerializable("listener", this);

                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.PAGE_CMAUTH_SIGN_IN, args);
                }

            }, getActivity());

            cmAuthHelper.callCMAUTHRetrieveCalendar(calType, rootData.getCalType(),
                    getDateString(startDate), getDateString(endDate), directionToShow);

        } else if (details.containsKey("accessType") && details.get("accessType").equals("OAUTH")) {
            // Looks up the stored access token for this user and the service's oAuthScope; null
            // means no usable token.
            HashMap<String, Object> tokenStuff = app.getToken(userId, "accessToken", details.get("oAuthScope"));
            if (tokenStuff != null) {
                // OAuthDatesListener handles the reply: it caches the items and draws them only if
                // this week is still shown.
                oAuthWebHelper = new OAuthWebServiceHelper(new OAuthDatesListener(this, userId), getActivity());
                oAuthWebHelper.callOAuthRetrieveCalendar(calType, rootData.getCalType(), getDateString(startDate), getDateString(endDate), directionToShow, (String) tokenStuff.get("token"));
            } else {
                // With no token the load ends at once, then reauthentication starts;
                // oAuthTokenComplete or refreshComplete rerun the load.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        ((FragmentHolder) getActivity()).setPullToRefreshComplete();
                    }
                });
                // Built with directionToShow; oAuthTokenComplete and refreshComplete read
                // statusCodeFromCalendar from this helper as the direction of the reload.
                oAuthWebHelper = new OAuthWebServiceHelper(getActivity(), directionToShow);
                oAuthHelper = new OAuthHelper();
                oAuthHelper.loginListener = this;
                oAuthHelper.refreshListener = this;
                oAuthHelper.doReauthentication(userId, true, getActivity());
            }
        } else { // SOAP SERVICE.
            try {

                // Without stored credentials the user is prompted, and doDialogReturn reloads with
                // direction 0 when online. This load ends here; the return skips the pull-to-refresh
                // cleanup at the end of this branch.
                final HashMap<String, String> securityDetails = app.getCredentialsForService(calType, getActivity());
                if (securityDetails == null) {
                    hideProgressDialog();
                    app.createPasswordPromptForCalendarView(calType, getActivity(), new cmApp.OnAlertDialogCompleteListener() {
                        @Override
                        public void onComplete() {
                            doDialogReturn();
                        }
                    });
                    return;
                }

                final HashMap<String, String> serviceDetails = app.getDetailsForService(calType);
                final ServiceConnect service = new ServiceConnect();
                Document dom = DocumentHelper.createDocument();
                // The request is a retrieveCalendar element in the campusm namespace holding
                // username, password, calType and the start and end strings.
                Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
                Element methodRoot = dom.addElement(new QName("retrieveCalendar", ns));
                NetworkHelper.createdom4jElementWithContent(methodRoot, "username", securityDetails.get("username"));
                NetworkHelper.createdom4jElementWithContent(methodRoot, "password", securityDetails.get("password"));
                NetworkHelper.createdom4jElementWithContent(methodRoot, "calType", rootData.getCalType());
                NetworkHelper.createdom4jElementWithContent(methodRoot, "start", getDateString(startDate));
                NetworkHelper.createdom4jElementWithContent(methodRoot, "end", getDateString(endDate));

                service.app = app;
                service.dom4jpayload = dom;

                // Proxy settings come from the service details, and uniProxy is switched on for
                // every SOAP calendar call.
                service.proxyAddress = serviceDetails.get("proxyAddress");
                service.proxyKey = serviceDetails.get("proxyKey");
                service.proxyUrl = serviceDetails.get("proxyUrl");
                service.uniProxy = true;

                // Basic authentication is set only when both authUser and authPass are present.
                if ((serviceDetails.get("authUser") != null) && (serviceDetails.get("authPass") != null)) {
                    service.basicAuthUser = serviceDetails.get("authUser");
                    service.basicAuthPassword = serviceDetails.get("authPass");
                }

                // A missing or empty serviceURL falls back to the defaults baseURL with
                // /retrieveCalendar appended.
                if (serviceDetails.containsKey("serviceURL") && !serviceDetails.get("serviceURL").equals(""))
                    service.url = serviceDetails.get("serviceURL");
                else
                    service.url = app.defaults.getProperty("baseURL") + "/retrieveCalendar";

                final HashMap<String, Object> response;
                // Blocks this thread until the service answers.
                response = service.callService();

                if (response.get("faultstring") != null) {
                    // hideProgressDialog runs before returning, since the return also skips the
                    // pull-to-refresh cleanup after the try.
                    hideProgressDialog();
                    handler.post(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_Error)))
                                    .setMessage((String) response.get("faultstring"))
                                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                                    .show();
                            Toast.makeText(getActivity(), (String) response.get("faultstring"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;

                } else if (response.get("returnStatus") != null) {
                    final HashMap<String, Object> returnStatus = (HashMap<String, Object>) response.get("returnStatus");
                    if (returnStatus.get("type").equals("E")) {
                        if (returnStatus.get("desc").equals("Not authorised") || returnStatus.get("desc").equals("password is empty")) {
                            handler.post(new Runnable() {
                                public void run() {
                                    app.createPasswordPromptForCalendarView(CalendarDates.this.calType, getActivity());
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    AlertDialog showError = new AlertDialog.Builder(getActivity())
                                            .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_Error)))
                                            .setMessage(DataHelper.getDatabaseString((String) returnStatus.get("desc")))
                                            .setPositiveButton(getString(android.R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create();
                                    showError.show();
                                }
                            });
                        }
                    } else if (returnStatus.get("type").equals("I")) {
                        handler.post(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_Error)))
                                        .setMessage((String) returnStatus.get("desc"))
                                        .setPositiveButton(
                                                DataHelper.getDatabaseString(getString(R.string.lp_OK)),
                                                null).show();
                            }
                        });

                    } else if (returnStatus.get("type").equals("S")) {
                        // Type S draws an empty week and stores nothing in the cache.
                        Date now = new Date();
                        long tNow = now.getTime();
                        ArrayList<CalendarItem> calItems = new ArrayList<CalendarItem>();
                        if (weekStart.equals(startDate))
                            showCalendarItems(calItems, directionToShow, tNow);
                    }
                } else {
                    // A plain response is parsed like the web-service replies, cached and saved
                    // before drawing, so the stored week stays even if it is no longer shown.
                    HashMap<String, Object> calEvents = (HashMap<String, Object>) response.get("retrieveCalendarResponse");

                    Object event = calEvents.get("calendar");
                    ArrayList<CalendarItem> calItems = new ArrayList<CalendarItem>();
                    if (event instanceof ArrayList<?>) {
                        ArrayList<HashMap<String, String>> calList = (ArrayList<HashMap<String, String>>) event;

                        for (int i = 0; i < calList.size(); i++) {
                            HashMap<String, String> item = calList.get(i);
                            CalendarItem calItem = new CalendarItem();
                            calItem.setCalendarItemDetails(item, rootData.getCalType());
                            calItems.add(calItem);
                        }
                    } else if (event instanceof HashMap<?, ?>) {
                        HashMap<String, Object> calendar = (HashMap<String, Object>) event;
                        HashMap<String, String> item = (HashMap<String, String>) calendar.get("calitem");
                        CalendarItem calItem = new CalendarItem();
                        calItem.setCalendarItemDetails(item, rootData.getCalType());
                        calItems.add(calItem);
                    }
                    String key = rootData.getCalType() + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(weekStart.getTime());
                    Date now = new Date();
                    long tNow = now.getTime();

                    if (app.dh.haveMenuItemWithCode(app.profileId, "AM")) {
                        app.updateCalCheckInReminder(key, rootData.getCalType(), calItems);
                    }
                    if (app.ATM2_ENABLED) {
                        AttendanceNotificationManagerV2 mgr = new AttendanceNotificationManagerV2(app);
                        mgr.setATM2NotificationReminders(key, calItems);
                    }

                    app.calendarItems.put(key, calItems);
                    app.calendarItemsLUD.put(key, tNow);

                    app.saveCalItemsState(key);

                    if (weekStart.equals(startDate))
                        showCalendarItems(calItems, directionToShow, tNow);
                }
            } catch (Exception e) {
                // Any failure, such as a missing response part, is printed and falls through to
                // the cleanup, which ends the load.
                e.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The activity check covers a fragment that has been detached while the call
                    // was running.
                    if (getActivity() != null) {
                        ((FragmentHolder) getActivity()).setPullToRefreshComplete();
                    }
                }
            });
            hideProgressDialog();
        }
    }

    @Override
    public void oAuthTokenComplete(String serviceUserId) {
        // A new token was obtained, so the load runs again with the direction from oAuthWebHelper.
        loadCalendar(oAuthWebHelper.statusCodeFromCalendar());
    }

    @Override
    public void oAuthTokenFailed(String serviceUserId) {
        Dbg.d("OAUTH", "Couldn't get a new token");
    }

    public void doDialogReturn() {
        // Reruns the load with direction 0 after the password prompt completes; offline nothing
        // happens and the page stays as it was.
        if (NetworkHelper.isNetworkConnected(getActivity())) {
            loadCalendar(0);
        }
    }

    @Override
    public void authComplete(String code, String serviceId) {
        HashMap<String, String> details = app.getDetailsForServiceId(serviceId);
        oAuthHelper.doUdateTokenWithCode(getActivity(), code, serviceId, details.get("oAuthCallbackType"));
    }

    /**
     * Passes null as the superclass listener and reads the private mDatePicker field by
     * reflection, then replaces both buttons: Cancel only closes, and OK goes to
     * datePickButtonListener with the dialog, picker and listener. If reflection fails, the
     * exception is ignored and the buttons stay as the superclass made them.
     */
    public class FixedDatePickerDialog extends DatePickerDialog {
        public FixedDatePickerDialog(Context context,
                                     OnDateSetListener listener,
                                     int year, int monthOfYear, int dayOfMonth) {
            super(context, null, year, monthOfYear, dayOfMonth);
            try {
                Field field = DatePickerDialog.class.
                        getDeclaredField("mDatePicker");
                field.setAccessible(true);
                DatePicker picker = (DatePicker) field.get(this);

                this.setCancelable(true);
                this.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
                        (DialogInterface.OnClickListener) null);
                this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok),
                        new datePickButtonListener(this, picker, listener));
            } catch (Exception e) {
            }
        }
    }

    private void showDatePicker() {
        // Locale.UK is used only to read today's year, month and day for the picker's start date.
        Calendar calendar = Calendar.getInstance(Locale.UK);
        Date now = new Date(System.currentTimeMillis());
        calendar.setTime(now);
        DatePickerDialog.OnDateSetListener dateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    // The picked time of day is left as now; getStartMonday clears it when
                    // goToDate derives the week.
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        focusDate = cal.getTime();
                        goToDate();
                    }
                };
        // Kept in datePickerDialog so the SSO and CMAUTH sign-in paths can dismiss it.
        datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
}
