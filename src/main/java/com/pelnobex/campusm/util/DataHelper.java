/*
 * Keeps the app's local SQLite store: onCreate builds every table and seeds menu items and
 * locations, and the public methods read and write calendar views, saved weeks and items,
 * locations, tokens and language pack text. Each method opens the helper's own readable or
 * writable database and closes its cursors. The writes that replace a calendar view or a week run
 * in one transaction, so a failure leaves the earlier rows in place. Saved items pass through
 * ITEM_FIELDS both ways: saveCalendarWeek writes the fields in that order, and itemFromCursor
 * reads them back by name into the details map that CalendarItem takes.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

/**
 * The app's SQLite database. When it is created, menu_items and locations are seeded from
 * res/raw/defaults (menuItems, location.*) under the defaults' profileId. Saved calendar weeks
 * live in calendar_items (one row per item, with its week key) and calendar_weeks (key and last
 * update time). "order", "desc", "key" and "text" are SQL keywords, so they are always quoted.
 */
public class DataHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "campusm.db";
    /**
     * SQLiteOpenHelper calls onCreate only for a new database file, and onUpgrade when an existing
     * file has a lower version; onUpgrade leaves the schema as it is, so tables added in onCreate
     * never reach an existing database.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The text fields of a saved item; the columns carry the calitem names. start and end are kept
     * as DateHelper timestamps in startTs and endTs.
     */
    private static final String[] ITEM_FIELDS = {"eventRef", "desc1", "desc2", "desc3", "teacherName",
            "teacherEmail", "locCode", "locAdd1", "locAdd2", "locAddPostCode", "locWorkTel"};
    /**
     * The helper made last, read by getDatabaseString.
     */
    private static DataHelper current;
    /**
     * Used only by seed, to open the raw defaults resource.
     */
    private final Context context;

    public DataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Every new helper replaces the static one, so getDatabaseString always reads through the
        // latest instance; before any helper exists it returns its key unchanged.
        current = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calendar_roots (_id INTEGER PRIMARY KEY AUTOINCREMENT, \"order\" TEXT, \"desc\" TEXT, calType TEXT, profileId INTEGER)");
        db.execSQL("CREATE TABLE menu_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId INTEGER, code TEXT)");
        db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId INTEGER, posCode TEXT, mapCode TEXT, \"desc\" TEXT)");
        // The calendar_items columns are built from ITEM_FIELDS, so the schema, saveCalendarWeek
        // and itemFromCursor share one list; the statement ends with ", eventRef TEXT, desc1 TEXT,
        // … , locWorkTel TEXT)".
        StringBuilder items = new StringBuilder("CREATE TABLE calendar_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, weekKey TEXT, calType TEXT, startTs TEXT, endTs TEXT");
        for (String field : ITEM_FIELDS) {
            items.append(", ").append(field).append(" TEXT");
        }
        db.execSQL(items.append(")").toString());
        // weekKey is the primary key, so the REPLACE insert in saveCalendarWeek keeps one row per
        // week.
        db.execSQL("CREATE TABLE calendar_weeks (weekKey TEXT PRIMARY KEY, lud INTEGER)");
        // The composite key lets setToken's REPLACE overwrite one token per accessId, type and
        // scope; SQLite treats NULLs as distinct in a key, which is why the callers map null parts
        // to "" first.
        db.execSQL("CREATE TABLE tokens (accessId TEXT, type TEXT, scope TEXT, token TEXT, PRIMARY KEY (accessId, type, scope))");
        db.execSQL("CREATE TABLE attendance_queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId INTEGER, personId TEXT, orgCode TEXT, "
                + "actionType INTEGER, timestamp INTEGER, source INTEGER, locCode TEXT, deviceToken TEXT, latitude REAL, longitude REAL, "
                + "eventRef TEXT, eventStart INTEGER, eventEnd INTEGER, eventDesc TEXT, autoCheckIn INTEGER, userInitiated INTEGER, "
                + "expiry INTEGER, accuracy INTEGER, locDesc TEXT, className TEXT, windowStart INTEGER, windowEnd INTEGER, "
                + "sent INTEGER, attempts INTEGER, lastError TEXT)");
        db.execSQL("CREATE TABLE attendanceV2_students (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventRef TEXT, personId TEXT, status TEXT)");
        // The key column is the primary key, so each language pack key has at most one text.
        db.execSQL("CREATE TABLE language_pack (\"key\" TEXT PRIMARY KEY, \"text\" TEXT)");
        // seed writes through the db handed to onCreate, because the helper's own
        // getWritableDatabase cannot be called while onCreate is running.
        seed(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // One schema version so far.
    }

    /**
     * Seeds the profile's menu item codes (menuItems, comma separated) and its locations
     * (location.<posCode>=posCode|mapCode|desc) from res/raw/defaults.
     */
    private void seed(SQLiteDatabase db) {
        Properties defaults = new Properties();
        try (InputStream in = context.getResources().openRawResource(R.raw.defaults)) {
            defaults.load(in);
        } catch (IOException e) {
            Dbg.e("DataHelper", "Can't read defaults", e);
        }
        // profileId is bound as text into INTEGER columns; SQLite's integer affinity stores a
        // numeric string as a number, so later lookups with String.valueOf(profileId) still match.
        String profileId = defaults.getProperty("profileId", "0").trim();
        // menuItems " news, ,map," yields the codes "news" and "map"; blank entries from doubled
        // or trailing commas are skipped.
        for (String code : defaults.getProperty("menuItems", "").split(",")) {
            if (!code.trim().equals("")) {
                db.execSQL("INSERT INTO menu_items (profileId, code) VALUES (?, ?)", new Object[]{profileId, code.trim()});
            }
        }
        // Only the property value is parsed, so the stored posCode is the value's first part, not
        // the text after "location." in the name.
        for (String name : defaults.stringPropertyNames()) {
            if (name.startsWith("location.")) {
                // The -1 limit keeps empty fields, so "A1||Library" gives three parts with an
                // empty mapCode; fewer than three parts skips the entry, and parts beyond the
                // third are ignored.
                String[] parts = defaults.getProperty(name).trim().split("\\|", -1);
                if (parts.length >= 3) {
                    db.execSQL("INSERT INTO locations (profileId, posCode, mapCode, \"desc\") VALUES (?, ?, ?, ?)",
                            new Object[]{profileId, parts[0], parts[1], parts[2]});
                }
            }
        }
    }

    /**
     * Stores a calendar view for the profile, replacing an earlier view of the same calType.
     */
    public void insertCalendarValue(String order, String desc, String calType, int profileId) {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction makes the delete and the insert land together, so a failed insert keeps
        // the old view.
        db.beginTransaction();
        try {
            // Deleting first keeps at most one row per profile and calType.
            db.delete("calendar_roots", "profileId = ? AND calType = ?", new String[]{String.valueOf(profileId), calType});
            db.execSQL("INSERT INTO calendar_roots (\"order\", \"desc\", calType, profileId) VALUES (?, ?, ?, ?)",
                    new Object[]{order, desc, calType, profileId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The profile's calendar views sorted by order (numerically); empty when there are none.
     */
    public ArrayList<CalendarRootPageData> getCalendarRootData(int profileId) {
        ArrayList<CalendarRootPageData> roots = new ArrayList<>();
        // Casting to INTEGER puts "10" after "2"; non-numeric text casts to 0, and the second key
        // orders those rows and ties as text.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT \"order\", \"desc\", calType FROM calendar_roots WHERE profileId = ? "
                + "ORDER BY CAST(\"order\" AS INTEGER), \"order\"", new String[]{String.valueOf(profileId)})) {
            while (c.moveToNext()) {
                // CalendarRootPageData gets the row as the array {order, desc, calType}.
                roots.add(new CalendarRootPageData(new String[]{c.getString(0), c.getString(1), c.getString(2)}));
            }
        }
        return roots;
    }

    public boolean haveMenuItemWithCode(int profileId, String code) {
        // Counts matching rows, so a code seeded twice still gives true.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "menu_items", "profileId = ? AND code = ?",
                new String[]{String.valueOf(profileId), code}) > 0;
    }

    /**
     * Replaces the saved items of the week key with items, giving each item its new database id,
     * and records the week's last update time.
     */
    public void saveCalendarWeek(String key, ArrayList<CalendarItem> items, long lud) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The week's old rows are removed in the same transaction, so a failure while
            // inserting leaves the previous items of that week intact.
            db.delete("calendar_items", "weekKey = ?", new String[]{key});
            for (CalendarItem item : items) {
                ContentValues cv = new ContentValues();
                cv.put("weekKey", key);
                cv.put("calType", item.getCalType());
                // start and end are written in the device's default zone, e.g.
                // 2026-12-14T09:00:00+0000 on a device set to UTC; a null start or end throws here
                // and rolls the whole week back.
                cv.put("startTs", timeStamp(item.getStart().getTime()));
                cv.put("endTs", timeStamp(item.getEnd().getTime()));
                // Must stay in the same order as ITEM_FIELDS, because values[i] is stored in
                // column ITEM_FIELDS[i].
                String[] values = {item.getEventRef(), item.getDesc1(), item.getDesc2(), item.getDesc3(),
                        item.getTeacherName(), item.getTeacherEmail(), item.getLocCode(), item.getLocAdd1(),
                        item.getLocAdd2(), item.getLocAddPostCode(), item.getLocWorkTel()};
                for (int i = 0; i < ITEM_FIELDS.length; i++) {
                    cv.put(ITEM_FIELDS[i], values[i]);
                }
                // insert returns the new row id (-1 when the insert fails), narrowed to int, so
                // the caller's item carries the id that getCalendarItem looks up.
                item.setId((int) db.insert("calendar_items", null, cv));
            }
            ContentValues week = new ContentValues();
            week.put("weekKey", key);
            week.put("lud", lud);
            // REPLACE overwrites the lud of a week that was saved before.
            db.insertWithOnConflict("calendar_weeks", null, week, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Puts every saved week into items and luds (a week saved empty gets an empty list).
     */
    public void loadCalendarWeeks(HashMap<String, ArrayList<CalendarItem>> items, HashMap<String, Long> luds) {
        SQLiteDatabase db = getReadableDatabase();
        // Weeks are read first so that a week saved with no items still gets its key.
        try (Cursor c = db.rawQuery("SELECT weekKey, lud FROM calendar_weeks", null)) {
            while (c.moveToNext()) {
                luds.put(c.getString(0), c.getLong(1));
                // Entries already in the maps under these keys are replaced, not merged.
                items.put(c.getString(0), new ArrayList<CalendarItem>());
            }
        }
        // Ordering by _id returns each week's items in the order saveCalendarWeek inserted them.
        try (Cursor c = db.rawQuery("SELECT * FROM calendar_items ORDER BY _id", null)) {
            while (c.moveToNext()) {
                String key = c.getString(c.getColumnIndexOrThrow("weekKey"));
                // Items whose week has no calendar_weeks row still get a list, but no entry in
                // luds.
                if (!items.containsKey(key)) {
                    items.put(key, new ArrayList<CalendarItem>());
                }
                items.get(key).add(itemFromCursor(c));
            }
        }
    }

    /**
     * The saved item with this database id, or null.
     */
    public CalendarItem getCalendarItem(int id) {
        return findItem("_id = ?", String.valueOf(id));
    }

    /**
     * The most recently saved item with this eventRef, or null.
     */
    public CalendarItem getCalendarItemFromEventRef(String ref) {
        return findItem("eventRef = ?", ref);
    }

    /**
     * where is one of the fixed clauses written in this class; only arg is bound as a parameter.
     */
    private CalendarItem findItem(String where, String arg) {
        // Newest row first, so when several saved weeks hold the same eventRef, the most recently
        // inserted one is returned.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM calendar_items WHERE " + where + " ORDER BY _id DESC LIMIT 1",
                new String[]{arg})) {
            return c.moveToFirst() ? itemFromCursor(c) : null;
        }
    }

    /**
     * Needs a row selected with *, because getColumnIndexOrThrow throws for any ITEM_FIELDS,
     * startTs, endTs, calType or _id column that is missing.
     */
    private static CalendarItem itemFromCursor(Cursor c) {
        HashMap<String, String> details = new HashMap<>();
        for (String field : ITEM_FIELDS) {
            details.put(field, c.getString(c.getColumnIndexOrThrow(field)));
        }
        // The stored timestamps go back under the names start and end, which the details map uses
        // for CalendarItem.
        details.put("start", c.getString(c.getColumnIndexOrThrow("startTs")));
        details.put("end", c.getString(c.getColumnIndexOrThrow("endTs")));
        CalendarItem item = new CalendarItem();
        item.setCalendarItemDetails(details, c.getString(c.getColumnIndexOrThrow("calType")));
        item.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
        return item;
    }

    /**
     * The millis go into a Calendar in the default zone, so DateHelper writes that zone's offset,
     * e.g. +0100 for a UTC+1 zone.
     */
    private static String timeStamp(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return DateHelper.getTimeStamp(cal);
    }

    /**
     * The location with posCode locRef as posCode, mapCode and desc; empty if unknown.
     */
    public HashMap<String, Object> getLocationFromLocRef(int profileId, String locRef) {
        HashMap<String, String> loc = getLocFromPosCode(locRef, profileId);
        // The values are copied into an Object-valued map; an unknown posCode gives an empty map,
        // not null.
        return loc == null ? new HashMap<String, Object>() : new HashMap<String, Object>(loc);
    }

    /**
     * The location with this posCode as posCode, mapCode and desc; null if unknown.
     */
    public HashMap<String, String> getLocFromPosCode(String posCode, int profileId) {
        // The parameter order (posCode, then profileId) is the reverse of getLocationFromLocRef's.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT posCode, mapCode, \"desc\" FROM locations WHERE profileId = ? AND posCode = ?",
                new String[]{String.valueOf(profileId), posCode})) {
            // When several rows share the posCode, only the first row returned is used.
            if (!c.moveToFirst()) {
                return null;
            }
            HashMap<String, String> loc = new HashMap<>();
            loc.put("posCode", c.getString(0));
            loc.put("mapCode", c.getString(1));
            loc.put("desc", c.getString(2));
            return loc;
        }
    }

    public void deleteAttendanceV2StudentsData() {
        // A null where clause removes the rows of every event.
        getWritableDatabase().delete("attendanceV2_students", null, null);
    }

    /**
     * Stores a token, replacing the one of the same accessId, type and scope. A null part counts
     * as "".
     */
    public void setToken(String accessId, String type, String scope, String token) {
        ContentValues cv = new ContentValues();
        cv.put("accessId", orEmpty(accessId));
        cv.put("type", orEmpty(type));
        cv.put("scope", orEmpty(scope));
        // The token itself may be null; getToken then reports that there is no token.
        cv.put("token", token);
        getWritableDatabase().insertWithOnConflict("tokens", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored token as a map with "token"; null when there is none.
     */
    public HashMap<String, Object> getToken(String accessId, String type, String scope) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT token FROM tokens WHERE accessId = ? AND type = ? AND scope = ?",
                new String[]{orEmpty(accessId), orEmpty(type), orEmpty(scope)})) {
            // A row whose token is null counts as no token.
            if (!c.moveToFirst() || c.getString(0) == null) {
                return null;
            }
            HashMap<String, Object> data = new HashMap<>();
            data.put("token", c.getString(0));
            return data;
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The language pack's text for key s, else s itself.
     */
    public static String getDatabaseString(String s) {
        // A null key returns null.
        if (current == null || s == null) {
            return s;
        }
        // Each call runs one query; nothing is cached.
        try (Cursor c = current.getReadableDatabase().rawQuery("SELECT \"text\" FROM language_pack WHERE \"key\" = ?", new String[]{s})) {
            if (c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        }
        return s;
    }

    /**
     * Fills {className} in template with the item's desc1.
     */
    public static String getATMString(String template, CalendarItem item, cmApp app) {
        // Every {className} is replaced; a null desc1 makes String.replace throw.
        return template.replace("{className}", item.getDesc1());
    }
}
