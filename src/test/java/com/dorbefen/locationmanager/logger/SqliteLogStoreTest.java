/*
 * Writes an info line and an error with its exception through TSLog.logger, reads the whole log
 * back from SqliteLogStore as one string, then clears it and checks the first line is gone.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.LibraryTest;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import org.junit.Test;

/**
 * The log, kept in SQLite, read back and cleared.
 */
public class SqliteLogStoreTest extends LibraryTest {

    @Test
    public void logsAreStoredReadAndCleared() {
        // Only the side effects of creating the instance are needed, since the returned object is
        // unused.
        BackgroundGeolocation.getInstance(context, null);

        TSLog.logger.info(TSLog.ok("first line"));
        TSLog.logger.error(TSLog.error("second line"), new IllegalStateException("broken"));

        String logs = SqliteLogStore.readLogs();
        assertTrue(logs.contains("first line"));
        assertTrue(logs.contains("second line") && logs.contains("broken"));
        assertTrue(SqliteLogStore.clearLogs());
        assertFalse(SqliteLogStore.readLogs().contains("first line"));
    }
}
