/*
 * Process-wide state lives here. Settings come from a raw properties resource, and the database
 * helper and its open database are held here. The in-memory calendar weeks and their update times
 * are loaded from the database at start and written back by saveCalItemsState. Stored service
 * credentials and the retrieval callback the launcher uses are kept here as well. Check-in
 * reminders run in a chain: updateCalCheckInReminder sets one alarm per upcoming event, the alarm
 * reaches ReminderReceiver, and that receiver posts a notification whose actions go to
 * BeaconReceiver. Service settings are grouped under property names of the form
 * service.<code>.<key>.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.receiver.BeaconReceiver;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * The application: settings from res/raw/defaults, the database, the cached calendar weeks
 * (keyed calType + ":" + GMT week start, see CalendarDates) and the check-in reminders.
 */
public class cmApp extends Application {
    public static final int INSIGHT_HIT_PAGE = 1;
    /**
     * Internal broadcast that a check-in reminder alarm sends; its receiver posts the check-in
     * prompt (notification 9920) for the extra BeaconReceiver.EXTRA_EVENT_REF.
     */
    public static final String ACTION_CHECKIN_REMINDER = "com.pelnobex.campusm.CHECKIN_REMINDER";
    public static Location currentLocation;

    public int profileId;
    public String personId;
    public String deviceToken;
    /**
     * The time in milliseconds of the last successful calendar view download, set by
     * retrieveCalendarViews.
     */
    public long calendarLUD;
    public HashMap<String, ArrayList<CalendarItem>> calendarItems = new HashMap<>();
    /**
     * The last update time in milliseconds for each week key. saveCalItemsState uses the current
     * time when a key has none.
     */
    public HashMap<String, Long> calendarItemsLUD = new HashMap<>();
    public DataHelper dh;
    /**
     * Opened once in onCreate from dh.
     */
    public SQLiteDatabase db;
    /**
     * In seconds.
     */
    public long startupTime;
    public Properties defaults;
    public boolean ATM2_ENABLED;
    /**
     * Run on the main thread by notifyRetrieveCalendarComplete.
     */
    public Runnable retrieveCalendarCompleteListener;

    public interface OnAlertDialogCompleteListener {
        void onComplete();
    }

    /**
     * Receives the check-in reminder alarms (declared in the manifest, so an alarm reaches it
     * when the process has been stopped) and posts the prompt.
     */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((cmApp) context.getApplicationContext()).postCheckInPrompt(intent.getStringExtra(BeaconReceiver.EXTRA_EVENT_REF));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the resource can't be read, Properties stays empty and each lookup below gets its
        // default; personId then stays null.
        defaults = new Properties();
        try (InputStream in = getResources().openRawResource(R.raw.defaults)) {
            defaults.load(in);
        } catch (IOException e) {
            Dbg.e("cmApp", "Can't read defaults", e);
        }
        // A missing key gives 0, while a value that is not a number makes parseInt throw during
        // startup.
        profileId = Integer.parseInt(defaults.getProperty("profileId", "0").trim());
        personId = defaults.getProperty("personId");
        // Any value other than "true", in any case, gives false.
        ATM2_ENABLED = Boolean.parseBoolean(defaults.getProperty("ATM2_ENABLED", "false").trim());
        startupTime = System.currentTimeMillis() / 1000;
        dh = new DataHelper(this);
        db = dh.getWritableDatabase();
        // Refills calendarItems and calendarItemsLUD from the database before any screen reads
        // them.
        dh.loadCalendarWeeks(calendarItems, calendarItemsLUD);

        // Notification channels exist only from API 26. Creating an existing channel again with
        // the same settings changes nothing, so this runs on every start.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(BeaconHelper.CHANNEL_ID, "Attendance", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Posts notification 9920 asking to check in to the event, with "Check in" and "Not now"
     * actions that go to BeaconReceiver with the eventRef.
     */
    private void postCheckInPrompt(String eventRef) {
        // A null or unknown eventRef falls back to the generic text.
        CalendarItem item = eventRef == null ? null : dh.getCalendarItemFromEventRef(eventRef);
        String message = item == null ? "Check in to your event" : DataHelper.getATMString("Check in to {className}", item, this);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE is required on recent Android versions.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(this, 9920, BeaconHelper.getBeaconIntent(this), flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BeaconHelper.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Check in")
                .setContentText(message)
                .setContentIntent(open)
                .setAutoCancel(true)
                .addAction(0, "Check in", PendingIntent.getBroadcast(this, 9921, beaconIntent(BeaconReceiver.ACTION_CHECKIN, eventRef), flags))
                .addAction(0, "Not now", PendingIntent.getBroadcast(this, 9922, beaconIntent(BeaconReceiver.ACTION_NOT_NOW, eventRef), flags));
        // Always the same ID, so a new prompt replaces the one already shown instead of stacking.
        NotificationManagerCompat.from(this).notify(9920, builder.build());
    }

    /**
     * A null eventRef is still stored as an extra, with a null value.
     */
    private Intent beaconIntent(String action, String eventRef) {
        return new Intent(this, BeaconReceiver.class).setAction(action).putExtra(BeaconReceiver.EXTRA_EVENT_REF, eventRef);
    }

    /**
     * Sets an alarm for each item with an eventRef that starts in the future: at its start less
     * attendanceStartPadding (now, if that has passed) the check-in prompt is posted. Each
     * eventRef has its own alarm, so setting it again moves it.
     */
    public void updateCalCheckInReminder(String key, String calType, ArrayList<CalendarItem> items) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Subtracted from a start in milliseconds, so the setting is in milliseconds. A value that
        // is not a number throws NumberFormatException.
        long padding = Long.parseLong(defaults.getProperty("attendanceStartPadding", "0").trim());
        long now = System.currentTimeMillis();
        for (CalendarItem item : new ArrayList<>(items)) {
            long start = item.getStart().getTime();
            // Past events and events without an eventRef get no alarm, and any alarm already set
            // for them is left as it is.
            if (start > now && !item.getEventRef().equals("")) {
                Intent intent = new Intent(this, ReminderReceiver.class).setAction(ACTION_CHECKIN_REMINDER)
                        .putExtra(BeaconReceiver.EXTRA_EVENT_REF, item.getEventRef());
                // The request code is the eventRef's hashCode, so the same eventRef yields the
                // same PendingIntent. AlarmManager.set with an equal PendingIntent replaces the
                // earlier alarm.
                PendingIntent pi = PendingIntent.getBroadcast(this, item.getEventRef().hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // For example, a 10:00 start with padding 600000 ms rings at 9:50; when now is
                // already 9:55, now wins and the alarm rings at once. set is inexact, so delivery
                // can come late.
                alarmManager.set(AlarmManager.RTC_WAKEUP, Math.max(start - padding, now), pi);
            }
        }
        Dbg.d("cmApp", "Check-in reminders set for " + key);
    }

    /**
     * The settings service.<code>.<key> as key to value; empty, never null.
     */
    public HashMap<String, String> getDetailsForService(String code) {
        HashMap<String, String> details = new HashMap<>();
        // For example, code LIB with the property service.LIB.url=x gives key url with value x.
        String prefix = "service." + code + ".";
        for (String name : defaults.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                details.put(name.substring(prefix.length()), defaults.getProperty(name));
            }
        }
        return details;
    }

    /**
     * The details of the service whose serviceId is id; empty when there is none.
     */
    public HashMap<String, String> getDetailsForServiceId(String id) {
        for (String name : defaults.stringPropertyNames()) {
            // The code is the text between "service." and ".serviceId", so service.LIB.serviceId
            // gives LIB.
            if (name.startsWith("service.") && name.endsWith(".serviceId") && defaults.getProperty(name).equals(id)) {
                return getDetailsForService(name.substring("service.".length(), name.length() - ".serviceId".length()));
            }
        }
        return new HashMap<>();
    }

    public HashMap<String, Object> getToken(String accessId, String type, String scope) {
        return dh.getToken(accessId, type, scope);
    }

    public DataHelper getDataHelper() {
        return dh;
    }

    /**
     * Formats date with the pattern of the setting key, e.g. dateFormat.
     */
    public String getDateFormat(String key, Date date, Context ctx) {
        // key must name an existing setting holding a SimpleDateFormat pattern.
        return new SimpleDateFormat(defaults.getProperty(key), Locale.getDefault()).format(date);
    }

    /**
     * The analytics server is not here, so the hit is only logged.
     */
    public void addHitToInsight(int type, String name) {
        Dbg.d("Insight", "hit " + type + ": " + name);
    }

    /**
     * Saves the week key (its items and last update time) in the database, replacing what was
     * saved for it, so its items are found by id and eventRef and the week is reloaded at start.
     */
    public void saveCalItemsState(String key) {
        ArrayList<CalendarItem> items = calendarItems.get(key);
        Long lud = calendarItemsLUD.get(key);
        // A missing list saves an empty week and a missing time saves now, so a key can be saved
        // before it has been filled.
        dh.saveCalendarWeek(key, items == null ? new ArrayList<CalendarItem>() : new ArrayList<>(items),
                lud == null ? System.currentTimeMillis() : lud);
    }

    /**
     * Stored credentials for the service code as "username" and "password"; null without a
     * username.
     */
    public HashMap<String, String> getCredentialsForService(String code, Context ctx) {
        // Stored in the private preferences file cmCredentials under <code>.username and
        // <code>.password, the keys the password prompt writes.
        SharedPreferences sp = getSharedPreferences("cmCredentials", MODE_PRIVATE);
        String username = sp.getString(code + ".username", null);
        // An empty username counts as no credentials, so a prompt confirmed with a blank username
        // still leads back to onPasswordRequired.
        if (username == null || username.equals("")) {
            return null;
        }
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("username", username);
        // A missing password becomes empty text, not null.
        credentials.put("password", sp.getString(code + ".password", ""));
        return credentials;
    }

    public void createPasswordPromptForCalendarView(String code, Activity act) {
        createPasswordPromptForCalendarView(code, act, null);
    }

    /**
     * Asks on the UI thread for the service's username and password. OK stores them and then
     * calls listener.onComplete on a worker thread, since the reload it starts uses the network;
     * Cancel only closes the dialog.
     */
    public void createPasswordPromptForCalendarView(final String code, final Activity act, final OnAlertDialogCompleteListener listener) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = new LinearLayout(act);
                layout.setOrientation(LinearLayout.VERTICAL);
                // 16 dp converted to pixels for the screen; density 2.0 gives 32 px.
                int pad = (int) (16 * act.getResources().getDisplayMetrics().density);
                layout.setPadding(pad, pad, pad, 0);
                final EditText username = new EditText(act);
                username.setHint(DataHelper.getDatabaseString("Username"));
                username.setInputType(InputType.TYPE_CLASS_TEXT);
                layout.addView(username);
                final EditText password = new EditText(act);
                password.setHint(DataHelper.getDatabaseString("Password"));
                // The password variation masks the typed text.
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(password);

                new AlertDialog.Builder(act)
                        .setTitle(DataHelper.getDatabaseString("Sign in"))
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // apply writes to disk in the background, but the in-memory
                                // SharedPreferences update at once, so getCredentialsForService in
                                // this process sees the new values right away.
                                getSharedPreferences("cmCredentials", MODE_PRIVATE).edit()
                                        .putString(code + ".username", username.getText().toString())
                                        .putString(code + ".password", password.getText().toString())
                                        .apply();
                                if (listener != null) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            listener.onComplete();
                                        }
                                    }).start();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Runs retrieveCalendarCompleteListener, if set, on the main thread.
     */
    public void notifyRetrieveCalendarComplete() {
        // Read once into a local, so clearing the field between the check and the post can't hand
        // null to post.
        Runnable listener = retrieveCalendarCompleteListener;
        if (listener != null) {
            // Posts even when called on the main thread, so the listener runs after the caller
            // returns, never inside it.
            new Handler(Looper.getMainLooper()).post(listener);
        }
    }

    public static String getOrgCode(cmApp app) {
        // Null when orgCode is absent from the settings.
        return app.defaults.getProperty("orgCode");
    }
}
