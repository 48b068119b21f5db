/*
 * Reads back and clears the logback event tables in an SQLite database whose file path comes from
 * TSLog. readLogs makes two ordered queries on a read-only connection: it first groups the
 * exception rows into one trace text per event id, then has formatEvent turn each event row into a
 * line with its trace attached. clearLogs empties the event table and, only if that works, the
 * exception and property tables too. Each public method opens its own connection through
 * openDatabase and closes it before returning.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads and clears the logs stored in logback's SQLite tables.
 */
public class SqliteLogStore {
    
    
    /**
     * Turns logback's table and column enums into the names used to build the queries and look up
     * cursor columns.
     */
    private static DefaultDBNameResolver nameResolver;
    /**
     * Shared by every formatEvent call; it formats in the device's default time zone.
     */
    private static SimpleDateFormat dateFormat;
    
    private static final String separator = StringDecoder.decodeString(StringDecoder.encoded(""));
    private static final String prefix = StringDecoder.decodeString(StringDecoder.encoded(""));

    /**
     * The columns fetched for each event row; formatEvent reads them back by the resolver's column
     * names.
     */
    private static final String[] eventColumns = {
        ColumnName.EVENT_ID.toString(),
        ColumnName.TIMESTMP.toString(),
        ColumnName.LEVEL_STRING.toString(),
        ColumnName.CALLER_CLASS.toString(),
        ColumnName.CALLER_METHOD.toString(),
        ColumnName.FORMATTED_MESSAGE.toString()
    };
    
    static {
        nameResolver = new DefaultDBNameResolver();
        dateFormat = new SimpleDateFormat(StringDecoder.decodeString(StringDecoder.encoded("")), Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    public static String readLogs() {
        // A null return means the database could not be opened; callers get no log text then.
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.decodeString(StringDecoder.encoded(""))));
            return null;
        }
        // This buffer first builds each event's trace text, then the final output, and is reset
        // between those uses.
        StringBuffer buf = new StringBuffer();
        Cursor c = null;
        synchronized (db) {
            try {
                // Read the stack traces first and store in a map.
                c = db.query(false, nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null, null, null, null, null,
                        ColumnName.EVENT_ID + StringDecoder.decodeString(StringDecoder.encoded("")), null);
                Map<Long, String> traces = new HashMap<Long, String>();
                // Zero means no exception row has been read yet, so the first row never flushes an
                // empty trace.
                long lastEventId = 0l;
                // Rows come ordered on the event id column, so all trace lines of one event arrive
                // together. For ids 5, 5, 7 the two lines of event 5 are stored when id 7 is
                // reached, and the line for 7 is stored after the loop.
                while (c.moveToNext()) {
                    // Takes the event id from the first column of the exception table.
                    long eventId = c.getInt(0);
                    if (lastEventId != 0 && eventId != lastEventId) {
                        traces.put(lastEventId, buf.toString());
                        buf.setLength(0); // Reset the buffer
                    }
                    buf.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE))) + StringDecoder.decodeString(StringDecoder.encoded("")));
                    lastEventId = eventId;
                }
                
                // Stores the last event's trace, which the loop never reaches a later id to flush.
                if (lastEventId != 0) 
                    traces.put(lastEventId, buf.toString());
                
                buf.setLength(0); // Reset the buffer
                c.close();
                
                // Read the event details, with traces (if any) from the map. Appending to the same buffer.
                c = db.query(false, nameResolver.getTableName(TableName.LOGGING_EVENT), eventColumns,
                        null, null, null, null, ColumnName.EVENT_ID + StringDecoder.decodeString(StringDecoder.encoded("")), null);
                
                // Each row becomes one line of text, with its trace appended when the map holds
                // one for that id.
                while (c.moveToNext()) {
                    buf.append(formatEvent(c, traces));
                }
                c.close();
            } finally {
                // Closes the cursor and the database even when a query throws.
                if ((c != null) && (!c.isClosed()))
                    c.close();
                db.close();       
            }
        }
        return buf.toString();
    }
    
    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.decodeString(StringDecoder.encoded(""))));
            return false;
        }
          
        // Holds how many event rows were deleted; the other tables are cleared only when that
        // count is non-negative.
        int result = -1;
        synchronized (db) {
            // Clear log table    
            result = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            if (result >= 0) {
                // Clear exception table
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null); 
                // Clear properties table
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(StringDecoder.decodeString(StringDecoder.encoded(""))));                
            } else {
                TSLog.logger.error(TSLog.error(StringDecoder.decodeString(StringDecoder.encoded(""))));  
            }
        }
        db.close();
        
        // True also when the table was already empty and zero rows were deleted.
        return (result >= 0);
    }
    
    /**
     * Formats a cursor row as a text line
     * @param cursor
     * @param traces stack traces by event id
     * @return a formatted log line
     */
    private static String formatEvent(Cursor cursor, Map<Long, String> traces) {
        StringBuffer buf = new StringBuffer(1024);
        try {
            // This id is the key used to find the event's trace in the map.
            long eid = cursor.getInt(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));
            buf.append(dateFormat.format(cursor.getLong(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP))))).append(StringDecoder.decodeString(StringDecoder.encoded("")));
            buf.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(StringDecoder.decodeString(StringDecoder.encoded("")));
            buf.append(StringDecoder.decodeString(StringDecoder.encoded("")));
            // Only the last piece of the split caller class is written; if splitting leaves
            // nothing, no class text is added.
            String[] parts = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(StringDecoder.decodeString(StringDecoder.encoded("")));
            if (parts.length > 0) {
                buf.append(parts[parts.length - 1]);
            }
            buf.append(StringDecoder.decodeString(StringDecoder.encoded("")));
            buf.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            buf.append(StringDecoder.decodeString(StringDecoder.encoded("")));
            buf.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
            
            if (traces.containsKey(eid)) {
                buf.append(StringDecoder.decodeString(StringDecoder.encoded("")));
                buf.append(traces.get(eid));
            }

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            buf.append(TSLog.error(StringDecoder.decodeString(StringDecoder.encoded("")) + ise.getMessage()));
        }
        // Every line, failed or not, ends with the same closing text.
        buf.append(StringDecoder.decodeString(StringDecoder.encoded("")));
        return buf.toString();
    }
    
    private static SQLiteDatabase openDatabase(int dbFlags) {
        // No cursor factory is given, and the flags decide whether the connection is read-only or
        // read-write.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, dbFlags);
    }

}
