/*
 * Sets up the library's slf4j logger so that logback-android writes every event reaching the root
 * logger into a SQLite database in the app's database directory. It also offers static helpers
 * that prefix a message with a tag or frame it in a box. init must run before events are kept;
 * until then the logger exists but this appender is not attached.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.SQLiteAppender;

/**
 * The library's log: an slf4j logger whose events logback-android's SQLite appender keeps in
 * {@link #getDatabaseFile()}, and the helpers that format its lines.
 */
public class TSLog {
    private static final String DATABASE_NAME = "locationmanager_logs.db";

    /**
     * Named logger; its events reach the SQLite appender through the root logger it inherits from.
     */
    public static final Logger logger = LoggerFactory.getLogger("locationmanager");

    private static File databaseFile;
    private static SQLiteAppender appender;

    /**
     * Stores the log events in the app's log database; called with the application Context
     * before first use.
     */
    public static synchronized void init(Context context) {
        File file = context.getDatabasePath(DATABASE_NAME);
        // Repeat calls for the same file do nothing, so init can run on every start; a different
        // path swaps the appender.
        if (file.equals(databaseFile)) {
            return;
        }
        // The database directory may not exist before the app opens its first database.
        file.getParentFile().mkdirs();
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // The old appender is detached and stopped before the new one starts, so events are never
        // written to two files.
        if (appender != null) {
            root.detachAppender(appender);
            appender.stop();
        }
        appender = new SQLiteAppender();
        appender.setContext(loggerContext);
        appender.setFilename(file.getAbsolutePath());
        appender.start();
        root.addAppender(appender);
        databaseFile = file;
    }

    public static synchronized File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * Example: header("Start") yields a newline, a rule line, "║ Start", and a closing rule line,
     * each ending in a newline.
     */
    public static String header(String message) {
        String line = "════════════════════════════════════════════════════\n";
        return "\n" + line + "║ " + message + "\n" + line;
    }

    public static String boxRow(String message) {
        return "║ " + message + "\n";
    }

    public static String ok(String message) {
        return "[OK] " + message;
    }

    public static String info(String message) {
        return "[INFO] " + message;
    }

    public static String notice(String message) {
        return "[NOTICE] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String on(String message) {
        return "[ON] " + message;
    }

    public static String off(String message) {
        return "[OFF] " + message;
    }

    public static String calendar(String message) {
        return "[SCHEDULE] " + message;
    }
}
