/*
 * Keeps one shared SQLite database helper, built on Android's SQLiteOpenHelper, for the app's data
 * at schema version 4. The framework calls onCreate, onUpgrade or onDowngrade when the database is
 * opened, depending on its stored version. Every database name, SQL statement and log text is
 * produced at runtime by passing a StringUnlocker.unlock result through SQLiteLocationDAO.decrypt.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static LocationDatabaseHelper instance;

    private static final String TAG = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));
    public static final String GEOFENCE_TABLE_NAME = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));
    public static final String LOCATION_TABLE_NAME = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));

    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a lower stored version
     * runs onUpgrade, a higher one runs onDowngrade.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String CREATE_LOCATION_TABLE = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));

    private static final String CREATE_GEOFENCE_TABLE = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));
    private static final String CREATE_INDEX = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));

    private static final String DROP_LOCATION_TABLE = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));
    private static final String DROP_GEOFENCE_TABLE = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));

    private static final String UPGRADE_ADD_COLUMN1 = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));
    private static final String UPGRADE_ADD_COLUMN2 = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));
    private static final String UPGRADE_ADD_COLUMN3 = SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""));

    /**
     * The application context is kept so the cached helper never holds on to a shorter-lived
     * context such as an Activity.
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        // A null cursor factory makes queries use the default cursor type.
        super(context, SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet, or at the end of onDowngrade; the two
        // statements run in this order.
        db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
        db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")),
                SQLiteLocationDAO.decrypt(StringUnlocker.unlock(""))
                + oldVersion + SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")) + newVersion);
        // Each step falls through to the next so older databases get every later migration.
        switch (oldVersion) {
            // For example, oldVersion 1 runs this statement, then the case 2 statement, then both
            // case 3 statements.
            case 1:
                db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
            case 2:
                // A failure here is logged and ignored, so the migration goes on to case 3.
                try {
                    db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")),
                            SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")) + e.getMessage());
                }
            case 3:
                // Unlike the guarded statements around it, a SQLiteException from this statement
                // propagates and aborts onUpgrade.
                db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
                try {
                    db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")),
                            SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")) + e.getMessage());
                }
                break;
            // Any other stored version is left unchanged.
            default:
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Value 1 runs both statements by falling through, value 2 runs only the second, and any
        // other value runs neither.
        switch (newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.decrypt(StringUnlocker.unlock("")));
                break;
            default:
                break;
        }
        // The schema is rebuilt after any of those statements run.
        onCreate(db);
    }
}
