/*
 * Stores location records in an SQLite table behind the LocationDAO interface and reads them back
 * as LocationModel objects. Each query, insert, update and delete method first gets the cached
 * writable handle through dbh(), then synchronizes on that handle object, so these operations run
 * one at a time on it. The readers allWithLocking and first set an integer column to 1 on the rows
 * they return, inside the same lock, and the unlock overloads write 0 back. Both persist overloads
 * call shrink after a successful insert to apply the configured record limit. Table names, column
 * names, SQL fragments and log text are produced at run time by the static decrypt routine at the
 * end of the class, which builds its lookup tables once and keeps them in decodeTables.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {
    /**
     * Computed during class initialization while decodeTables is still null, so this call is the
     * one that first builds the shared tables through initDecodeTables.
     */
    private static final String TAG = decrypt(StringUnlocker.unlock(""));

    /**
     * Kept so that dbh() can reopen the database whenever the cached handle is missing or closed.
     */
    private Context context;
    /**
     * Cached writable handle, and also the object every data method synchronizes on; it is reached
     * through dbh(), except in close().
     */
    private SQLiteDatabase _dbh;

    public SQLiteLocationDAO(Context ctx) {
        this.context = ctx;
        // Opens the handle eagerly so that an open failure is logged at construction; the return
        // value is dropped because each method calls dbh() again.
        this.dbh();
    }

    /**
     * Get/open a database handle
     */
    private SQLiteDatabase dbh()
    {
        // Reopens when the handle was never obtained, an earlier open threw, or close() has closed
        // it; otherwise the same object is returned, so concurrent callers lock the same monitor.
        if (_dbh == null || !_dbh.isOpen()) {
            try {
                _dbh = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decrypt(StringUnlocker.unlock(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                // The failure is only logged; _dbh keeps its previous value, null or the closed
                // handle, and that value is returned.
                TSLog.logger.error(TSLog.error(decrypt(StringUnlocker.unlock(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    @Override
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();

        SQLiteDatabase db = dbh();
        Cursor c = null;

        // Locking the handle keeps this read from interleaving with the updates and deletes in the
        // other methods, which lock the same object.
        synchronized(db) {
            try {
                // Only the table is given: all columns, with no filter, grouping, order or limit,
                // so every row is read.
                c = db.query(
                        false,
                        decrypt(StringUnlocker.unlock("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                while (c.moveToNext()) {
                    // hydrate looks up columns by name, so the column order of the table does not
                    // matter here.
                    locations.add(hydrate(c));
                }
            } finally {
                // Closing in finally releases the cursor even if a row fails to hydrate; the
                // partly built list is then lost along with the exception.
                if (c != null) { c.close(); }
            }
        }
        return locations;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer batchSize) {
        List<LocationModel> locations = new ArrayList<>();

        SQLiteDatabase db = dbh();
        Cursor c = null;
        // A null limit means no LIMIT clause: a batchSize of 0 or less returns every matching row,
        // while 25 becomes the string "25". A null batchSize throws NullPointerException when it
        // is unboxed for the comparison.
        String limit = null;
        if (batchSize > 0) {
            limit = batchSize.toString();
        }
        synchronized(db) {
            try {
                // Unlike all(), this query passes a selection and the limit, so only matching rows
                // come back, at most batchSize of them.
                c = db.query(
                    false,
                    decrypt(StringUnlocker.unlock("")),
                    null,
                    decrypt(StringUnlocker.unlock("")),
                    null,
                    null,
                    null,
                    null,
                    limit
                );

                List<Integer> ids = new ArrayList<>();

                while (c.moveToNext()) {
                    // Column index 0 of each row is collected as the id used by the update below,
                    // while hydrate reads columns by name.
                    ids.add(c.getInt(0));
                    locations.add(hydrate(c));
                }

                ContentValues cv = new ContentValues();
                cv.put(decrypt(StringUnlocker.unlock("")), 1);
                // The ids are joined between two fragments into one WHERE clause, so ids 3, 7 and
                // 9 are marked by a single UPDATE. The read and the update share one lock, so no
                // other method of this class on the same handle can run between them.
                int affected = db.update(decrypt(StringUnlocker.unlock("")), cv, decrypt(StringUnlocker.unlock(""))+TextUtils.join(decrypt(StringUnlocker.unlock("")), ids)+decrypt(StringUnlocker.unlock("")), null);
                TSLog.logger.debug(TSLog.ok(decrypt(StringUnlocker.unlock(""))+affected+decrypt(StringUnlocker.unlock(""))));
            } finally {
                if (c != null) { c.close(); }
            }
        }
        return locations;
    }

    @Nullable
    @Override
    public LocationModel first() {
        SQLiteDatabase db = dbh();
        LocationModel location = null;
        Cursor c = null;
        synchronized(db) {
            try {
                c = db.query(
                    false,
                    decrypt(StringUnlocker.unlock("")),
                    null,
                    decrypt(StringUnlocker.unlock("")),
                    null,
                    null,
                    null,
                    decrypt(StringUnlocker.unlock("")),
                    decrypt(StringUnlocker.unlock(""))
                );
                // Only the first row of the ordered, limited result is used.
                if (c.moveToFirst()) {
                    location = hydrate(c);
                } else {
                    // With no row, the method returns null before any update is made; the finally
                    // block still closes the cursor.
                    return location;
                }
                ContentValues cv = new ContentValues();
                cv.put(decrypt(StringUnlocker.unlock("")), 1);
                // The returned row is marked by appending its id directly to the WHERE fragment,
                // so the update targets that one id.
                int affected = db.update(decrypt(StringUnlocker.unlock("")), cv, decrypt(StringUnlocker.unlock(""))+location.id, null);
                TSLog.logger.debug(TSLog.ok(decrypt(StringUnlocker.unlock(""))+affected+decrypt(StringUnlocker.unlock(""))));
            } finally {
                if (c != null) { c.close(); }
            }
        }
        return location;
    }

    @Override
    public boolean unlock(LocationModel location)
    {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            // The transaction is marked successful and then ended before the method returns, which
            // commits the update.
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(decrypt(StringUnlocker.unlock("")), 0);
            // The id is passed as a selection argument instead of being concatenated into the
            // clause.
            int affected = db.update(
                decrypt(StringUnlocker.unlock("")),
                cv,
                decrypt(StringUnlocker.unlock("")),
                new String[] {location.id.toString()}
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(decrypt(StringUnlocker.unlock(""))+location.getUUID()));
            // True only when exactly one row changed; an id that matches no row gives false.
            return affected == 1;
        }
    }

    @Override
    public boolean unlock(List<LocationModel> locations)
    {
        SQLiteDatabase db = dbh();
        // The ids are gathered before the lock is taken, so a list of three models produces one
        // UPDATE that covers three ids.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }
        ContentValues cv = new ContentValues();
        cv.put(decrypt(StringUnlocker.unlock("")), 0);
        synchronized(db) {
            db.beginTransaction();

            Integer affected = db.update(
                decrypt(StringUnlocker.unlock("")),
                cv,
                decrypt(StringUnlocker.unlock(""))+TextUtils.join(decrypt(StringUnlocker.unlock("")), ids)+decrypt(StringUnlocker.unlock("")),
                null
            );
            // Success means every listed model matched a row. With 5 models and 4 changed rows,
            // the result is false and an error is logged, yet the transaction is still committed,
            // so the 4 changes remain.
            boolean result = (affected == locations.size());
            if (result) {
                TSLog.logger.debug(TSLog.ok(decrypt(StringUnlocker.unlock(""))+affected+decrypt(StringUnlocker.unlock(""))));
            } else {
                TSLog.logger.error(TSLog.error(decrypt(StringUnlocker.unlock(""))+affected+decrypt(StringUnlocker.unlock(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return result;
        }
    }

    @Override
    public boolean unlock()
    {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(decrypt(StringUnlocker.unlock("")), 0);
            // A null WHERE clause updates every row; the result is false only when no row changed,
            // for example on an empty table.
            int affected = db.update(decrypt(StringUnlocker.unlock("")), cv, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return (affected > 0);
        }
    }
    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = dbh();
        boolean result = false;
        try {
            // The values are built before the lock is taken, so rendering the location's JSON does
            // not hold the handle's monitor.
            ContentValues cv = getContentValues(tsLocation);
            long id;
            synchronized(db) {
                db.beginTransaction();
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails,
                // instead of throwing.
                id = db.insert(decrypt(StringUnlocker.unlock("")), null, cv);
                TSLog.logger.info(TSLog.ok(decrypt(StringUnlocker.unlock(""))+tsLocation.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            if (id > -1) {
                result = true;
                // Shrinking runs only after a successful insert; a negative limit from Settings
                // skips it, and any value of 0 or more is passed to shrink.
                int max = Settings.getMaxRecordsToPersist();
                // Apply maxRecordsToPersist limit.
                if (max >= 0) {
                    shrink(max);
                }
            } else {
                TSLog.logger.error(TSLog.error(decrypt(StringUnlocker.unlock(""))+id));
            }
        } catch (Exception e) {
            // Any exception, whether from building the values, the insert or shrink, is logged and
            // swallowed. If shrink throws after a successful insert, the method still returns
            // true.
            TSLog.logger.error(TSLog.error(decrypt(StringUnlocker.unlock(""))+e.getMessage()));
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean persist(JSONObject location)
    {
        SQLiteDatabase db = dbh();
        boolean result = false;
        long id = 0;
        // getContentValues catches JSONException itself, so the insert can run with partly filled
        // values. This overload has no outer try, so other exceptions reach the caller.
        ContentValues cv = getContentValues(location);
        synchronized(db) {
            db.beginTransaction();
            id = db.insert(decrypt(StringUnlocker.unlock("")), null, cv);
            try {
                // The string is read only for the log line; a missing key is printed and ignored,
                // and the insert above still stands.
                String uuid = location.getString(decrypt(StringUnlocker.unlock("")));
                TSLog.logger.info(TSLog.ok(decrypt(StringUnlocker.unlock(""))+uuid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // Applies the same limit as the TSLocation overload: after a successful insert, shrink
        // runs when the configured maximum is zero or more.
        if (id > -1) {
            result = true;
            int max = Settings.getMaxRecordsToPersist();
            // Apply maxRecordsToPersist limit.
            if (max >= 0) {
                shrink(max);
            }
        } else {
            TSLog.logger.error(TSLog.error(decrypt(StringUnlocker.unlock(""))+id));
        }
        return result;
    }
    /**
     * Deletes records beyond the {@code max} limit.
     */
    public void shrink(int max)
    {
        // This method is not part of LocationDAO, since it has no @Override; both persist
        // overloads call it after each successful insert.
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(StringUnlocker.unlock(""))+max));
            // The limit is spliced in as a number between two fragments, so max 100 yields one
            // WHERE clause that contains 100; the delete count is not checked.
            String where = decrypt(StringUnlocker.unlock(""))
                                    + max
                                    + decrypt(StringUnlocker.unlock(""));
            db.delete(
                decrypt(StringUnlocker.unlock("")),
                where,
                null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int days)
    {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(StringUnlocker.unlock(""))+days+decrypt(StringUnlocker.unlock(""))) );
            // days is concatenated between two fragments in the same way as in shrink, so prune(7)
            // deletes whatever that clause matches for 7. Nothing is returned.
            String where = decrypt(StringUnlocker.unlock(""))+days+decrypt(StringUnlocker.unlock(""));
            db.delete(decrypt(StringUnlocker.unlock("")), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
    @Override
    public boolean destroy(LocationModel location)
    {
        boolean result = false;

        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            // Deletes by a bound id argument; the transaction is committed whether or not a row
            // matched.
            int affected = db.delete(
                decrypt(StringUnlocker.unlock("")),
                decrypt(StringUnlocker.unlock("")),
                new String[] { location.id.toString() }
            );
            if (affected == 1) {
                TSLog.logger.debug(TSLog.ok(decrypt(StringUnlocker.unlock(""))+location.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(decrypt(StringUnlocker.unlock(""))+location.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // True only when exactly one row was deleted.
            result = (affected == 1);
        }
        return result;
    }

    @Override
    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase db = dbh();
        // As in unlock(List), the ids are collected outside the lock and removed with one DELETE
        // statement.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }
        synchronized(db) {
            db.beginTransaction();

            Integer affected = db.delete(
                decrypt(StringUnlocker.unlock("")),
                decrypt(StringUnlocker.unlock(""))+TextUtils.join(decrypt(StringUnlocker.unlock("")), ids)+decrypt(StringUnlocker.unlock("")),
                null
            );
            // Models are flagged destroyed only when the delete count equals the list size. On a
            // mismatch none of them is flagged, even though the matching rows were already deleted
            // and the transaction is committed.
            if (affected == locations.size()) {
                TSLog.logger.debug(TSLog.ok(decrypt(StringUnlocker.unlock(""))+affected+decrypt(StringUnlocker.unlock(""))));

                for (LocationModel location : locations) {
                    location.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(decrypt(StringUnlocker.unlock(""))+affected+decrypt(StringUnlocker.unlock(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
    @Override
    public boolean clear()
    {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();
            // A null WHERE clause deletes every row; the method returns true whatever the number
            // of rows removed.
            db.delete(decrypt(StringUnlocker.unlock("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    @Override
    public int count()
    {
        SQLiteDatabase db = dbh();
        Cursor c = null;
        String sql = decrypt(StringUnlocker.unlock(""));
        int count = 0;
        synchronized(db) {
            try {
                // The result is read from column 0 of the first row the raw query returns.
                c = db.rawQuery(sql, null);
                c.moveToFirst();
                count = c.getInt(0);
            } finally {
                if (c != null) { c.close(); }
            };
        }
        return count;
    }

    @Override
    public void close()
    {
        // Closing only an open handle means a repeated close() does nothing; the next dbh() call
        // then opens a new handle.
        if ((_dbh != null) && (_dbh.isOpen())) {
            TSLog.logger.info(TSLog.ok(decrypt(StringUnlocker.unlock(""))));
            this._dbh.close();
        }
    }

    // Hydrators
    private LocationModel hydrate(Cursor cursor) {
        // Builds a LocationModel that keeps a reference to this DAO, followed by one int and three
        // string columns looked up by name on the current row; the argument order has to match the
        // LocationModel constructor.
        return new LocationModel(
            this,
            cursor.getInt(cursor.getColumnIndex(decrypt(StringUnlocker.unlock("")))),
            cursor.getString(cursor.getColumnIndex(decrypt(StringUnlocker.unlock("")))),
            cursor.getString(cursor.getColumnIndex(decrypt(StringUnlocker.unlock("")))),
            cursor.getString(cursor.getColumnIndex(decrypt(StringUnlocker.unlock(""))))
        );
    }

    private ContentValues getContentValues(JSONObject json) {
        ContentValues cv = new ContentValues();
        try {
            // If the getString call on the next line throws, the returned ContentValues holds only
            // this first value: the remaining puts are skipped and the caught exception is only
            // logged.
            cv.put(decrypt(StringUnlocker.unlock("")), json.toString());
            cv.put(decrypt(StringUnlocker.unlock("")),   json.getString(decrypt(StringUnlocker.unlock(""))));
            cv.put(decrypt(StringUnlocker.unlock("")),    0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return cv;
    }

    private ContentValues getContentValues(TSLocation tsLocation) {
        ContentValues cv = new ContentValues();
        // Puts four values: the rendered JSON text, the UUID, the timestamp and an integer 0.
        // Nothing here is caught, so a failure propagates to the catch block in persist.
        cv.put(decrypt(StringUnlocker.unlock("")), tsLocation.renderJson().toString());
        cv.put(decrypt(StringUnlocker.unlock("")),   tsLocation.getUUID());
        cv.put(decrypt(StringUnlocker.unlock("")), tsLocation.getTimestamp());
        cv.put(decrypt(StringUnlocker.unlock("")), 0);
        return cv;
    }

    /**
     * Built by the first decrypt call. Slot 0 holds the S-box, slots 1 to 4 the round tables, 5
     * the expanded key, 6 four seed words, and 7 the stack frame index set by findCallerIndex.
     */
    private static Object[] decodeTables;

    private static final int rotateRight(int input, int places) {
        // Java masks int shift counts to five bits, so input << -places shifts left by 32 -
        // places; with places 8 this is (input >>> 8) | (input << 24).
        return (input >>> places) | (input << -places);
    }

    private static final int subWord(byte[] sBox, int word) {
        // Each of the four bytes of word is replaced through sBox. The top byte is not masked
        // because shifting it left by 24 drops the sign extension. The catch branches come into
        // play only for an index past the table's end.
        int fallback = sBox[14] << 16;
        try {
            return sBox[word & 0xff] & 0xff
                    | (sBox[word >> 8 & 0xff] & 0xff) << 8
                    | (sBox[word >> 16 & 0xff] & 0xff) << 16
                    | sBox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sBox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void initDecodeTables() {
        // Initialize AES S-box and T-tables
        final int[] xtime = new int[256];
        final byte[] sBox = new byte[256];
        final int[] t0 = new int[256];
        final int[] t1 = new int[256];
        final int[] t2 = new int[256];
        final int[] t3 = new int[256];
        final int[] rcon = new int[30];

        // x ^ (x << 1, reduced by 0x11b) multiplies x by 3 in GF(2^8), so xtime[i] holds 3 to the
        // power i. Because 3 generates all 255 nonzero bytes and its powers repeat every 255
        // steps, xtime[255 - i] is the inverse of xtime[i].
        for (int i = 0, x = 1; i < 256; i++) {
            xtime[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 0x11b;
        }

        try {
            // Zero has no inverse, so its entry is set directly; the loop fills the other 255
            // entries.
            sBox[0] = 0x63;
            for (int i = 0; i < 255; i++) {
                // bit manipulation magic to calculate the S-box with the ``xtime`` map above
                int x = xtime[255 - i];
                // Doubling the byte into 16 bits lets the right shifts act as rotations of the
                // inverse, and XOR with 0x63 completes the affine step. For i = 0, the inverse is
                // 1, x becomes 0x101 and then 0x11F, and the byte stored at sBox[1] is 0x7C.
                x |= x << 8;
                x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
                sBox[xtime[i]] = (byte) ((x ^ 0x63) & 0xFF);
            }

            for (int i = 0; i < 256; i++) {
                // pre-calculate ``Te`` constants
                int x = sBox[i] & 0xff;
                // x2 is 2·x and x ^ x2 is 3·x, so each word packs the column 2, 1, 1, 3 with 2·x
                // in the low byte. t1 to t3 are the same word rotated left by 8, 16 and 24 bits,
                // since >>> -8 means >>> 24.
                int x2 = x << 1 ^ (x >>> 7) * 0x11b;
                int word = (x ^ x2) << 24 ^ x << 16 ^ x << 8 ^ x2;
                t0[i] = word;
                t1[i] = word << 8 | (word >>> -8);
                t2[i] = word << 16 | (word >>> -16);
                t3[i] = word << 24 | (word >>> -24);
            }

            for (int i = 0, x = 1; i < 30; i++) {
                // rcon holds successive powers of 2 in GF(2^8), starting 1, 2, 4; with NK 4 the
                // expansion below reads only the first ten.
                rcon[i] = x;
                x = x << 1 ^ (x >>> 7) * 0x11b;
            }
        } catch (Exception e) {
        }

        byte[] AES_KEY = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // With NK of 4 key words, NR is 10 rounds and the expanded key has 4 × 11 = 44 words.
        int NK = 4;
        int NR = NK + 6;
        int[] AES_EXPANDED_KEY = new int[4 * (NR + 1)];

        try {
            // load the key as little-endian words
            for (int i = 0, key_i = 0; key_i < 16; i++, key_i += 4) {
                // (i >> 2) * 4 + (i & 3) equals i, so word i is built from key bytes 4i to 4i + 3
                // with the first byte lowest; i = 1 reads bytes 4 to 7.
                AES_EXPANDED_KEY[(i >> 2) * 4 + (i & 3)] = AES_KEY[key_i] & 0xff
                        | (AES_KEY[key_i + 1] & 0xff) << 8
                        | (AES_KEY[key_i + 2] & 0xff) << 16
                        | AES_KEY[key_i + 3] << 24;
            }

            for (int i = NK; i < AES_EXPANDED_KEY.length; i++) {
                int word = AES_EXPANDED_KEY[((i - 1) >> 2) * 4 + ((i - 1) & 3)];

                // For little-endian words, a right rotation by 8 moves the lowest byte to the top,
                // which matches the byte rotation of the key schedule. Every fourth word is
                // rotated, passed through subWord and XORed with an rcon entry; for i = 4 that
                // entry is rcon[0].
                if (i % NK == 0) {
                    word = (subWord(sBox, rotateRight(word, 8)) ^ rcon[i / NK - 1]);
                } else if (NK > 6 && i % NK == 4) {
                    word = subWord(sBox, word);
                }

                // Word i is word i - NK XORed with the transformed previous word; for i = 5, word
                // 1 is combined with word 4.
                AES_EXPANDED_KEY[(i >> 2) * 4 + (i & 3)] = AES_EXPANDED_KEY[(i - NK >> 2) * 4 + (i - NK & 3)] ^ word;
            }
        } catch (Exception e) {
        }

        int[] buffer = new int[4];
        // Four fixed seed words; decrypt XORs each of them with a hash of a caller's class and
        // method names to form the first block.
        buffer[0] = -2046373425;
        buffer[1] = -1220836089;
        buffer[2] = 770667420;
        buffer[3] = -1461411365;

        // [7] holds the caller frame index set by findCallerIndex()
        decodeTables =
                new Object[]{
                        sBox,
                        t0,
                        t1,
                        t2,
                        t3,
                        AES_EXPANDED_KEY,
                        buffer,
                        null
                };

        // Runs after decodeTables is assigned, because findCallerIndex writes into slot 7.
        findCallerIndex();
    }

    private static final void findCallerIndex() {
        // Any failure outside the per-frame handling stores 3. If no frame matches and nothing
        // throws, slot 7 stays null.
        try {
            // Frames from index 1 onward are checked for one whose class name joined with its
            // method name has the given hash; the first match stores its index and ends the
            // search.
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            for (int index = 1, len = ste.length; index < len; index++) {

                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(ste[index].getClassName()).append(ste[index].getMethodName());
                } catch (Exception e) {
                    // A frame that fails to format records index 4 and the search continues; the
                    // hash test in finally still runs on whatever text was appended.
                    decodeTables[7] = 4;
                } finally {

                    if (sb.toString().hashCode() == 950916260) {
                        decodeTables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // give it default index
            decodeTables[7] = 3;
        }
    }

    /**
     * Function to decrypt the String.
     *
     * @param xored Encrypted Text
     * @return Decrypted Text
     */
    final static String decrypt(final String xored) {
        int a0, a1, a2, a3, b0, b1, b2, b3, c0, c1, c2, c3;

        // The first call builds every table; later calls reuse them, since decodeTables is
        // assigned only there.
        if (decodeTables == null) {
            initDecodeTables();
        }

        // The key stream depends on the caller: the frame at the stored index supplies a class and
        // method name, and their hash is XORed into each seed word, so the same input can decode
        // differently from different call sites.
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        final int hashPhrase = (ste[(Integer) decodeTables[7]].getClassName()
                + ste[(Integer) decodeTables[7]].getMethodName()).hashCode();

        a0 = hashPhrase ^ ((int[]) decodeTables[6])[0];
        a1 = hashPhrase ^ ((int[]) decodeTables[6])[1];
        a2 = hashPhrase ^ ((int[]) decodeTables[6])[2];
        a3 = hashPhrase ^ ((int[]) decodeTables[6])[3];

        final int[] e = (int[]) decodeTables[5];
        final int[] t0 = (int[]) decodeTables[1];
        final int[] t1 = (int[]) decodeTables[2];
        final int[] t2 = (int[]) decodeTables[3];
        final int[] t3 = (int[]) decodeTables[4];
        final byte[] s = (byte[]) decodeTables[0];

        // Works on a copy of the characters, so the argument string is left unchanged.
        final char[] unxored = xored.toCharArray();

        try {
            for (int i = 0, len = unxored.length; i < len; i++) {

                // every 8 chars the state block is encrypted again to get the next key stream
                if (i % 8 == 0) {
                    // One block yields four 32-bit words, which is eight 16-bit halves. A new
                    // block is therefore made at i = 0, 8, 16 and so on, and each block's output
                    // becomes the next block's input.
                    b0 = a0 ^ e[0];
                    b1 = a1 ^ e[1];
                    b2 = a2 ^ e[2];
                    b3 = a3 ^ e[3];

                    int r;
                    // The loop runs for r = 4, 12, 20 and 28, two table rounds each, using key
                    // words 4 to 35; the ninth round below then uses words 36 to 39.
                    for (r = 4; r < 4 + 32; r += 8) {
                        c0 = (t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff] ^ t3[b3 >>> 24] ^ e[r]);
                        c1 = (t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff] ^ t3[b0 >>> 24] ^ e[r + 1]);
                        c2 = (t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff] ^ t3[b1 >>> 24] ^ e[r + 2]);
                        c3 = (t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff] ^ t3[b2 >>> 24] ^ e[r + 3]);

                        b0 = (t0[c0 & 0xff] ^ t1[c1 >> 8 & 0xff] ^ t2[c2 >> 16 & 0xff] ^ t3[c3 >>> 24] ^ e[r + 4]);
                        b1 = (t0[c1 & 0xff] ^ t1[c2 >> 8 & 0xff] ^ t2[c3 >> 16 & 0xff] ^ t3[c0 >>> 24] ^ e[r + 5]);
                        b2 = (t0[c2 & 0xff] ^ t1[c3 >> 8 & 0xff] ^ t2[c0 >> 16 & 0xff] ^ t3[c1 >>> 24] ^ e[r + 6]);
                        b3 = (t0[c3 & 0xff] ^ t1[c0 >> 8 & 0xff] ^ t2[c1 >> 16 & 0xff] ^ t3[c2 >>> 24] ^ e[r + 7]);
                    }

                    c0 = (t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff] ^ t3[b3 >>> 24] ^ e[r]);
                    c1 = (t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff] ^ t3[b0 >>> 24] ^ e[r + 1]);
                    c2 = (t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff] ^ t3[b1 >>> 24] ^ e[r + 2]);
                    c3 = (t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff] ^ t3[b2 >>> 24] ^ e[r + 3]);

                    int last = r + 4;
                    // The last round uses only the S-box, without the mixing tables, together with
                    // key words 40 to 43; its result replaces a0 to a3 and becomes the key stream
                    // for the next eight characters.
                    a0 = (s[c0 & 0xff] & 0xff) ^ (s[c1 >> 8 & 0xff] & 0xff) << 8 ^ (s[c2 >> 16 & 0xff] & 0xff) << 16 ^ s[c3 >>> 24] << 24 ^ e[last];
                    a1 = (s[c1 & 0xff] & 0xff) ^ (s[c2 >> 8 & 0xff] & 0xff) << 8 ^ (s[c3 >> 16 & 0xff] & 0xff) << 16 ^ s[c0 >>> 24] << 24 ^ e[last + 1];
                    a2 = (s[c2 & 0xff] & 0xff) ^ (s[c3 >> 8 & 0xff] & 0xff) << 8 ^ (s[c0 >> 16 & 0xff] & 0xff) << 16 ^ s[c1 >>> 24] << 24 ^ e[last + 2];
                    a3 = (s[c3 & 0xff] & 0xff) ^ (s[c0 >> 8 & 0xff] & 0xff) << 8 ^ (s[c1 >> 16 & 0xff] & 0xff) << 16 ^ s[c2 >>> 24] << 24 ^ e[last + 3];

                }

                // Character i is XORed with half of word (i % 8) / 2: even positions use the high
                // 16 bits and odd positions the low 16 bits. So i = 9 uses the low half of a0 from
                // the block made at i = 8, and the char cast keeps only the low 16 bits.
                switch (i % 8) {
                    case 0:
                        unxored[i] = (char) (unxored[i] ^ (a0 >> 16));
                        break;
                    case 1:
                        unxored[i] = (char) (unxored[i] ^ (a0));
                        break;
                    case 2:
                        unxored[i] = (char) (unxored[i] ^ (a1 >> 16));
                        break;
                    case 3:
                        unxored[i] = (char) (unxored[i] ^ (a1));
                        break;
                    case 4:
                        unxored[i] = (char) (unxored[i] ^ (a2 >> 16));
                        break;
                    case 5:
                        unxored[i] = (char) (unxored[i] ^ (a2));
                        break;
                    case 6:
                        unxored[i] = (char) (unxored[i] ^ (a3 >> 16));
                        break;
                    case 7:
                        unxored[i] = (char) (unxored[i] ^ (a3));
                        break;
                }
            }
        } catch (Exception ex) {
        }

        // Any exception in the loop is swallowed, so the characters are returned as far as they
        // were processed.
        return new String(unxored);
    }
}
