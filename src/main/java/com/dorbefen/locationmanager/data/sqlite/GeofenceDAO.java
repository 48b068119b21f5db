/*
 * Keeps geofence definitions in their own SQLite table, one row per unique identifier, behind a
 * process-wide singleton whose methods all synchronize on it. Writes go through validate, which
 * turns a JSON config into column values or records its reasons in the shared errors list. Both
 * create methods clear that list first, so getErrors reports only the latest create. Reads rebuild
 * TSGeofence objects with hydrate, and allWithinRadius filters them in memory by distance from a
 * point.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store of geofences, in a SQLite database of its own.
 */
public class GeofenceDAO {
    private static final String DATABASE_NAME = "locationmanager_geofences.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "geofences";
    /**
     * identifier is UNIQUE, which is what lets the CONFLICT_REPLACE inserts overwrite a geofence
     * of the same identifier; the notify columns hold 0 or 1, and extras holds JSON text or NULL.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "identifier TEXT NOT NULL UNIQUE, "
            + "latitude REAL NOT NULL, "
            + "longitude REAL NOT NULL, "
            + "radius REAL NOT NULL, "
            + "notifyOnEntry INTEGER NOT NULL, "
            + "notifyOnExit INTEGER NOT NULL, "
            + "notifyOnDwell INTEGER NOT NULL, "
            + "loiteringDelay INTEGER NOT NULL, "
            + "extras TEXT)";

    private static GeofenceDAO instance;

    private final SQLiteOpenHelper helper;
    /**
     * Reasons gathered by validate during the latest create; cleared at its start and copied out
     * by getErrors.
     */
    private final List<String> errors = new ArrayList<String>();

    /**
     * Synchronized lazy construction on the application Context, so all callers share one helper
     * and one lock.
     */
    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        // The database file is opened on the first getWritableDatabase or getReadableDatabase
        // call, which runs onCreate when the file is new.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores one geofence, replacing one of the same identifier. False on an invalid config,
     * with the reasons in {@link #getErrors()}.
     */
    public synchronized boolean create(JSONObject config) {
        // Cleared first so errors from an earlier create do not show up in this one.
        errors.clear();
        ContentValues values = validate(config);
        if (values == null) {
            return false;
        }
        // insertWithOnConflict returns the row id, or -1 on failure; with REPLACE a row of the
        // same identifier is deleted and the new one inserted.
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1;
    }

    /**
     * Stores each valid geofence of the list; returns how many were stored.
     */
    public synchronized int create(JSONArray configs) {
        // Invalid entries are skipped rather than fatal: the rest are still stored, and each
        // rejected entry leaves its reasons in errors.
        errors.clear();
        SQLiteDatabase db = helper.getWritableDatabase();
        int stored = 0;
        // One transaction for the whole batch, so its inserts are committed together; it is marked
        // successful even when some entries were rejected.
        db.beginTransaction();
        try {
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.optJSONObject(i);
                if (config == null) {
                    errors.add("Geofence " + i + " is not an object");
                    continue;
                }
                ContentValues values = validate(config);
                // Example: of three entries where the second lacks a radius, two are stored, 2 is
                // returned, and one error names the second; an identifier repeated within the
                // array replaces the earlier row but is counted again, so the return can exceed
                // count().
                if (values != null && db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1) {
                    stored++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // in the loop rolls back every insert of the batch.
            db.endTransaction();
        }
        return stored;
    }

    public synchronized List<String> getErrors() {
        // Returns a copy, so callers cannot change the list that the next create clears.
        return new ArrayList<String>(errors);
    }

    public synchronized boolean destroy(String identifier) {
        // True only when a row with that identifier existed and was deleted.
        return helper.getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public synchronized void destroyAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    public synchronized int count() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    /**
     * The stored geofences whose centres lie within radius metres of the point, nearest first.
     */
    public synchronized List<TSGeofence> allWithinRadius(double radius, double latitude, double longitude, int limit) {
        // Every row is read and measured in Java, because the table has no spatial column to query
        // on, so the cost grows with the number of stored geofences.
        List<TSGeofence> found = new ArrayList<TSGeofence>();
        // Holds each kept geofence's distance, so the sort below can compare them without
        // measuring again.
        final Map<TSGeofence, Float> distances = new HashMap<TSGeofence, Float>();
        Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, null);
        try {
            float[] result = new float[1];
            while (c.moveToNext()) {
                TSGeofence geofence = hydrate(c);
                // distanceBetween writes the distance in metres into result[0]; the one array is
                // reused for every row.
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, result);
                // The test is inclusive and looks only at centres, not at each geofence's own
                // radius: a search radius of 1000 keeps a centre 800 m away and drops one 1200 m
                // away.
                if (result[0] <= radius) {
                    found.add(geofence);
                    distances.put(geofence, result[0]);
                }
            }
        } finally {
            c.close();
        }
        Collections.sort(found, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        // Example: 7 matches with limit 5 return the 5 nearest as a new list, and a limit of 0
        // returns an empty list; a negative limit makes subList throw.
        return found.size() > limit ? new ArrayList<TSGeofence>(found.subList(0, limit)) : found;
    }

    private ContentValues validate(JSONObject config) {
        // Remembers the error count on entry, so only this config's new errors decide the result,
        // even inside a batch where earlier entries already added some.
        int known = errors.size();
        String identifier = config.optString("identifier", "");
        if (identifier.isEmpty()) {
            errors.add("identifier is required");
        }
        // A missing latitude fails both ways, since has() is false and the default 91 is out of
        // range; for example -95 gives an absolute value of 95, above 90, and is rejected.
        if (!config.has("latitude") || Math.abs(config.optDouble("latitude", 91)) > 90) {
            errors.add(identifier + ": latitude must lie within -90 and 90");
        }
        if (!config.has("longitude") || Math.abs(config.optDouble("longitude", 181)) > 180) {
            errors.add(identifier + ": longitude must lie within -180 and 180");
        }
        // Written as "not greater than", so that a missing radius (default 0), a zero or negative
        // one, and NaN are all rejected.
        if (!(config.optDouble("radius", 0) > 0)) {
            errors.add(identifier + ": radius must be greater than 0");
        }
        // Entry and exit default to on and dwell to off; at least one must be true, since a
        // geofence with no transitions would report nothing.
        boolean entry = config.optBoolean("notifyOnEntry", true);
        boolean exit = config.optBoolean("notifyOnExit", true);
        boolean dwell = config.optBoolean("notifyOnDwell", false);
        if (!entry && !exit && !dwell) {
            errors.add(identifier + ": notifyOnEntry, notifyOnExit or notifyOnDwell must be true");
        }
        if (errors.size() > known) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("latitude", config.optDouble("latitude"));
        values.put("longitude", config.optDouble("longitude"));
        values.put("radius", config.optDouble("radius"));
        values.put("notifyOnEntry", entry ? 1 : 0);
        values.put("notifyOnExit", exit ? 1 : 0);
        values.put("notifyOnDwell", dwell ? 1 : 0);
        // loiteringDelay is not validated; a missing one becomes 0.
        values.put("loiteringDelay", config.optInt("loiteringDelay", 0));
        JSONObject extras = config.optJSONObject("extras");
        // An extras value that is not an object is dropped and stored as NULL.
        values.put("extras", extras != null ? extras.toString() : null);
        return values;
    }

    private TSGeofence hydrate(Cursor c) {
        JSONObject extras = null;
        // Unparseable extras text counts as no extras instead of failing the whole read.
        String json = c.getString(c.getColumnIndexOrThrow("extras"));
        if (json != null) {
            try {
                extras = new JSONObject(json);
            } catch (JSONException e) {
                extras = null;
            }
        }
        // The radius, stored as REAL, is read as a float to match TSGeofence.radius, and each
        // notify column maps 1 to true and any other number to false.
        return new TSGeofence(
                c.getString(c.getColumnIndexOrThrow("identifier")),
                c.getDouble(c.getColumnIndexOrThrow("latitude")),
                c.getDouble(c.getColumnIndexOrThrow("longitude")),
                c.getFloat(c.getColumnIndexOrThrow("radius")),
                c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) == 1,
                c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) == 1,
                c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) == 1,
                c.getInt(c.getColumnIndexOrThrow("loiteringDelay")),
                extras);
    }
}
