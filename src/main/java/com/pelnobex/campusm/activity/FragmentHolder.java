/*
 * Hosts one page at a time in a container under a pull-to-refresh layout. onCreate adds the week
 * view of the first calendar root. When no root is stored yet, it parks a Runnable on the
 * application that tries again each time calendar retrieval completes. onDestroy clears that
 * Runnable if the application still holds it. Pages are swapped through the navigate overloads,
 * which move the transaction onto the UI thread. A page registers and unregisters one scrollable
 * view for the refresh gesture and ends the spinner with setPullToRefreshComplete.
 */
package com.pelnobex.campusm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ListViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.CalendarDates;
import com.pelnobex.campusm.fragment.MapPageFragment;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.util.BgCalendarRefreshHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher activity. It holds one page at a time in a container wrapped by a
 * SwipeRefreshLayout, opens the week view (CalendarDates) of the profile's first calendar root and
 * starts the background calendar refresh. Pages are opened by code through navigate.
 */
public class FragmentHolder extends AppCompatActivity {

    /**
     * Page codes used with navigate.
     */
    public static final int PAGE_CALENDAR_DETAIL = 21;
    public static final int PAGE_MAP = 22;
    public static final int PAGE_SSO_SIGN_IN = 32;
    /**
     * navigate(int, Bundle) has cases only for 22 and 55, so 21 and 32 reach its default branch.
     * Code 32 still changes how the three-argument navigate adds a page.
     */
    public static final int PAGE_CMAUTH_SIGN_IN = 55;

    /**
     * Intent extra naming a location reference; the location is shown on the map page.
     */
    public static final String EXTRA_LAUNCH_LOCREF = "_launchLocref";

    /**
     * The tag under which the week view is added. onCreate and the retry Runnable look it up so
     * they never add a second week view.
     */
    private static final String TAG_WEEK = "calendarWeek";

    private cmApp app;
    /**
     * Starts disabled. It is enabled only between addRefreshableViewToRefresher and
     * removeRefreshableViewFromRefresher.
     */
    private SwipeRefreshLayout refresher;
    /**
     * The view whose pull gesture the refresher currently serves, or null.
     */
    private View refreshableView;
    /**
     * Set as app.retrieveCalendarCompleteListener while no calendar root is stored yet.
     */
    private Runnable openWhenRetrieved;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);
        // getApplication must return a cmApp for this cast to succeed.
        app = (cmApp) getApplication();

        refresher = (SwipeRefreshLayout) findViewById(R.id.srlRefresher);
        // Nothing to refresh until a page registers its view.
        refresher.setEnabled(false);

        // CalendarDates retains itself, so a recreated activity gets it back from the fragment
        // manager and must not add a second one.
        if (savedInstanceState == null || getSupportFragmentManager().findFragmentByTag(TAG_WEEK) == null) {
            if (!openFirstCalendarRoot()) {
                // The Runnable checks that the activity is alive, because the application can run
                // it after the activity has finished. It unregisters itself only after a
                // successful add, so a retrieval that still yields no root leaves it armed for the
                // next one.
                openWhenRetrieved = new Runnable() {
                    public void run() {
                        if (isFinishing() || getSupportFragmentManager().isDestroyed())
                            return;
                        // The tag is checked first, so a retry never stacks a second week view on
                        // one that is already there.
                        if (getSupportFragmentManager().findFragmentByTag(TAG_WEEK) == null && openFirstCalendarRoot()) {
                            // The field is cleared only while it still holds this activity's
                            // Runnable, so a listener set later by another owner stays in place.
                            if (app.retrieveCalendarCompleteListener == openWhenRetrieved)
                                app.retrieveCalendarCompleteListener = null;
                        }
                    }
                };
                app.retrieveCalendarCompleteListener = openWhenRetrieved;
            }
        }

        // Runs on every create, including a recreation after a configuration change.
        new BgCalendarRefreshHelper(this, false).execute();

        // Runs after the week view is queued. On the UI thread the map transaction commits after
        // it, replacing the week view, and back brings the week view back.
        handleLaunchLocRef(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Drops the pending opener so the application does not hold this activity.
        if (openWhenRetrieved != null && app.retrieveCalendarCompleteListener == openWhenRetrieved)
            app.retrieveCalendarCompleteListener = null;
        super.onDestroy();
    }

    /**
     * Adds the week view of the profile's first calendar root (roots come sorted by order).
     * Returns false, adding nothing, when the profile has no root yet. State loss is allowed
     * because the retrieval listener can fire while the activity is stopped.
     */
    private boolean openFirstCalendarRoot() {
        ArrayList<CalendarRootPageData> roots = app.getDataHelper().getCalendarRootData(app.profileId);
        // A null or empty list adds nothing. onCreate then falls back to waiting for retrieval.
        if (roots == null || roots.size() == 0)
            return false;
        CalendarRootPageData root = roots.get(0);
        Bundle args = new Bundle();
        // The three strings go in order, desc, calType order, the same order the
        // CalendarRootPageData(String[]) constructor reads.
        args.putStringArray(CalendarDates.ROOTDATA_KEY, new String[]{root.getOrder(), root.getDesc(), root.getCalType()});
        CalendarDates week = new CalendarDates();
        week.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.flContainer, week, TAG_WEEK)
                .commitAllowingStateLoss();
        return true;
    }

    /**
     * An intent with "_launchLocref" (from BeaconReceiver's touchpoint) shows that location on the
     * map page. An unknown location reference is only logged.
     */
    private void handleLaunchLocRef(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAUNCH_LOCREF))
            return;
        String locRef = intent.getStringExtra(EXTRA_LAUNCH_LOCREF);
        // Handled once, so a recreated activity does not open the map again.
        intent.removeExtra(EXTRA_LAUNCH_LOCREF);
        if (locRef == null)
            return;
        // The location is a map keyed by column name. The casts below need posCode and mapCode to
        // be Strings or null.
        HashMap<String, Object> location = app.dh.getLocationFromLocRef(app.profileId, locRef);
        // An empty map means this profile has no location with that reference.
        if (location.isEmpty()) {
            Dbg.d("FragmentHolder", "Unknown location reference " + locRef);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("posCode", (String) location.get("posCode"));
        bundle.putString("mapCode", (String) location.get("mapCode"));
        navigate(PAGE_MAP, bundle);
    }

    /**
     * Opens the page for code with args: 22 the map page (posCode, mapCode), 55 the CMAUTH sign-in
     * page (inURL, serviceAccessId and its "listener", which the page is handed, as it can't be
     * kept with the saved arguments). Other codes do nothing.
     */
    public void navigate(int code, Bundle args) {
        switch (code) {
            case PAGE_MAP:
                navigate(code, new MapPageFragment(), args);
                break;
            case PAGE_CMAUTH_SIGN_IN:
                SSOAuthoriseWebFragment page = new SSOAuthoriseWebFragment();
                // args must not be null for code 55. A missing listener gives null, and a value
                // that is not a TTWebServiceListener throws ClassCastException.
                page.setWebServiceListener((TTWebServiceListener) args.getSerializable("listener"));
                args.remove("listener");
                navigate(code, page, args);
                break;
            default:
                Dbg.d("FragmentHolder", "No page for code " + code);
        }
    }

    /**
     * Puts f, with args as its arguments, in place of the current page and adds the change to the
     * back stack. Callers on worker threads (the sign-in listeners) are moved to the UI thread.
     * A sign-in page (32, 55) is laid over the current page instead, which keeps its view: else
     * that page reloads when it comes back, before the sign-in has given its session or token.
     */
    public void navigate(final int code, final Fragment f, Bundle args) {
        // Arguments are set on the caller's thread before the fragment is added anywhere, so they
        // are in place whenever the posted transaction runs.
        f.setArguments(args);
        runOnUiThread(new Runnable() {
            public void run() {
                // The posted block can run after the activity has gone, and committing on a
                // destroyed fragment manager would throw.
                if (isFinishing() || getSupportFragmentManager().isDestroyed())
                    return;
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                if (code == PAGE_SSO_SIGN_IN || code == PAGE_CMAUTH_SIGN_IN)
                    t.add(R.id.flContainer, f);
                else
                    t.replace(R.id.flContainer, f);
                // Every page goes on the back stack so back undoes it. canChildScrollUp also reads
                // a non-zero back stack count as a page covering the list.
                t.addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Makes the pull gesture refresh through listener. The gesture only starts while v is shown
     * and scrolled to its top; v replaces any view registered before.
     */
    public void addRefreshableViewToRefresher(final View v, SwipeRefreshLayout.OnRefreshListener listener) {
        refreshableView = v;
        refresher.setOnRefreshListener(listener);
        // Returning true means the child can still scroll up, so SwipeRefreshLayout leaves the
        // gesture to the child instead of starting a refresh.
        refresher.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                // A page laid over the list (a sign-in page) takes the gesture.
                if (!v.isShown() || getSupportFragmentManager().getBackStackEntryCount() > 0)
                    return true;
                // For a ListView, ListViewCompat answers the question; -1 asks about scrolling
                // toward the top, and the same direction is used for other views.
                if (v instanceof ListView)
                    return ListViewCompat.canScrollList((ListView) v, -1);
                return v.canScrollVertically(-1);
            }
        });
        // Enabled last, once the listener and callback are in place.
        refresher.setEnabled(true);
    }

    /**
     * Detaches the refresher from v, when v is the registered view.
     */
    public void removeRefreshableViewFromRefresher(View v) {
        // A page removing a view after another page has registered its own leaves the newer
        // registration intact.
        if (v == null || v != refreshableView)
            return;
        refreshableView = null;
        refresher.setOnRefreshListener(null);
        refresher.setOnChildScrollUpCallback(null);
        // Stops a spinner left running by a refresh that never reported completion.
        refresher.setRefreshing(false);
        refresher.setEnabled(false);
    }

    /**
     * Ends the refresh spinner. Safe to call from any thread.
     */
    public void setPullToRefreshComplete() {
        // refresher is set in onCreate, so this must not be called before then.
        runOnUiThread(new Runnable() {
            public void run() {
                refresher.setRefreshing(false);
            }
        });
    }
}
