package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {

    private static LocationDatabaseHelper instance;

    private static final String TAG = SQLiteLocationDAO.create(StringUnlocker.unlock(""));
    public static final String GEOFENCE_TABLE_NAME = SQLiteLocationDAO.create(StringUnlocker.unlock(""));
    public static final String LOCATION_TABLE_NAME = SQLiteLocationDAO.create(StringUnlocker.unlock(""));

    private static final int DATABASE_VERSION = 4;

    private static final String CREATE_LOCATION_TABLE = SQLiteLocationDAO.create(StringUnlocker.unlock(""));

    private static final String CREATE_GEOFENCE_TABLE = SQLiteLocationDAO.create(StringUnlocker.unlock(""));
    private static final String CREATE_INDEX = SQLiteLocationDAO.create(StringUnlocker.unlock(""));

    private static final String DROP_LOCATION_TABLE = SQLiteLocationDAO.create(StringUnlocker.unlock(""));
    private static final String DROP_GEOFENCE_TABLE = SQLiteLocationDAO.create(StringUnlocker.unlock(""));

    private static final String UPGRADE_ADD_COLUMN1 = SQLiteLocationDAO.create(StringUnlocker.unlock(""));
    private static final String UPGRADE_ADD_COLUMN2 = SQLiteLocationDAO.create(StringUnlocker.unlock(""));
    private static final String UPGRADE_ADD_COLUMN3 = SQLiteLocationDAO.create(StringUnlocker.unlock(""));

    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.create(StringUnlocker.unlock("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
        db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.create(StringUnlocker.unlock("")),
                SQLiteLocationDAO.create(StringUnlocker.unlock(""))
                + oldVersion + SQLiteLocationDAO.create(StringUnlocker.unlock("")) + newVersion);
        // Each step falls through to the next so older databases get every later migration.
        switch (oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
            case 2:
                try {
                    db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(StringUnlocker.unlock("")),
                            SQLiteLocationDAO.create(StringUnlocker.unlock("")) + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
                try {
                    db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(StringUnlocker.unlock("")),
                            SQLiteLocationDAO.create(StringUnlocker.unlock("")) + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.create(StringUnlocker.unlock("")));
                break;
            default:
                break;
        }
        onCreate(db);
    }
}
