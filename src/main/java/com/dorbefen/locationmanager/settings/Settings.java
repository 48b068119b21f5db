/*
 * Keeps every library setting in one static, insertion-ordered table of Setting entries, each with
 * a declared type, a default and a current value. load binds the app's SharedPreferences and
 * refreshes every current value from storage, falling back to the default. update applies a JSON
 * object by converting each value to its declared type, recording what changed, saving and posting
 * a ConfigChangeEvent. The typed getters and setters read and write single entries. All access
 * goes through the class lock, and setters persist only once load has bound the preferences.
 */
package com.dorbefen.locationmanager.settings;

import static com.dorbefen.locationmanager.settings.Setting.ARRAY;
import static com.dorbefen.locationmanager.settings.Setting.BOOLEAN;
import static com.dorbefen.locationmanager.settings.Setting.FLOAT;
import static com.dorbefen.locationmanager.settings.Setting.INTEGER;
import static com.dorbefen.locationmanager.settings.Setting.LONG;
import static com.dorbefen.locationmanager.settings.Setting.OBJECT;
import static com.dorbefen.locationmanager.settings.Setting.STRING;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.DetectedActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The library's configuration: defaults, values persisted in SharedPreferences and the
 * one update path that applies a JSON configuration.
 */
public class Settings {
    /**
     * Name of the private SharedPreferences file that read and save use.
     */
    private static final String PREFERENCES = "com.dorbefen.locationmanager.settings";

    /**
     * The LinkedHashMap keeps the order of the static block, so load, save and print visit
     * settings in that order.
     */
    private static final Map<String, Setting> settings = new LinkedHashMap<String, Setting>();
    private static final Set<String> changedNames = new HashSet<String>();
    private static final List<String> warnings = new ArrayList<String>();
    /**
     * Null until load runs; isLoaded, read, save and set all depend on it.
     */
    private static SharedPreferences preferences;

    static {
        // These defaults also serve as the fallback whenever a key is missing from storage.
        define("enabled", BOOLEAN, false);
        define("isMoving", BOOLEAN, false);
        define("schedulerEnabled", BOOLEAN, false);
        define("debug", BOOLEAN, false);
        define("stopOnTerminate", BOOLEAN, true);
        define("startOnBoot", BOOLEAN, false);
        define("foregroundService", BOOLEAN, false);
        define("disableStopDetection", BOOLEAN, false);
        define("stationaryRadius", FLOAT, 25f);
        define("locationTimeout", INTEGER, 60);
        define("stopTimeout", LONG, 5L);
        define("stopAfterElapsedMinutes", INTEGER, 0);
        define("heartbeatInterval", INTEGER, -1);
        define("minimumActivityRecognitionConfidence", INTEGER, 75);
        define("triggerActivities", STRING, "in_vehicle, on_bicycle, on_foot, running, walking");
        define("geofenceProximityRadius", INTEGER, 1000);
        define("geofenceInitialTriggerEntry", BOOLEAN, true);
        define("url", STRING, "");
        define("method", STRING, "POST");
        define("httpRootProperty", STRING, "location");
        define("params", OBJECT, null);
        define("headers", OBJECT, new JSONObject());
        define("autoSync", BOOLEAN, true);
        define("batchSync", BOOLEAN, false);
        define("maxBatchSize", INTEGER, -1);
        define("maxRecordsToPersist", INTEGER, -1);
        define("schedule", ARRAY, new JSONArray());
        define("notificationTitle", STRING, "");
        define("notificationText", STRING, "Tracking location");
        define("notificationColor", STRING, "");
        define("notificationIcon", STRING, "");
    }

    /**
     * Registers a setting with data as its default; load later replaces its current value with the
     * stored or default one.
     */
    private static void define(String name, int type, Object data) {
        settings.put(name, new Setting(name, type, data, null, null, true));
    }

    /**
     * Reads the persisted values over the defaults.
     */
    public static synchronized void load(Context context) {
        // The application context is used so the stored preferences reference does not keep a
        // shorter-lived context alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Overwrites every in-memory value, so anything set before load is replaced by the stored
        // or default value.
        for (Setting setting : settings.values()) {
            setting.setValue(read(setting));
        }
    }

    public static synchronized boolean isLoaded() {
        return preferences != null;
    }

    public static synchronized boolean isValid() {
        return isLoaded();
    }

    /**
     * Whether a configuration was ever stored for this app.
     */
    public static synchronized boolean activityIsLoaded(Context context) {
        if (!isLoaded()) {
            load(context);
        }
        // Each save writes every persisted non-null setting, so this becomes true after the first
        // update or setter call that follows load.
        return !preferences.getAll().isEmpty();
    }

    /**
     * Applies a JSON configuration: records which settings changed, persists the persistent ones
     * and posts a ConfigChangeEvent. Keys that name no setting are kept as warnings.
     */
    public static void update(Context context, JSONObject config) throws JSONException {
        synchronized (Settings.class) {
            if (!isLoaded()) {
                load(context);
            }
            // Both sets describe only the latest update, so changed() and hasWarning() answer for
            // that call alone.
            changedNames.clear();
            warnings.clear();
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                Setting setting = settings.get(name);
                if (setting == null) {
                    warnings.add(name);
                    continue;
                }
                // convert coerces to the declared type: for stationaryRadius the JSON integer 30
                // and the string "30" both become 30.0f, and a JSON null becomes null.
                Object value = convert(setting.type, config.get(name));
                // Values are compared as text, so mixed boxed types compare sensibly: sending 25
                // for stationaryRadius yields 25.0f, whose text "25.0" matches the current value,
                // so nothing is marked changed.
                if (!String.valueOf(value).equals(String.valueOf(setting.value))) {
                    setting.setValue(value);
                    changedNames.add(name);
                }
            }
            // Runs even when nothing changed; save rewrites every persisted entry from the
            // in-memory values.
            save();
        }
        // Posted after the lock is released, so subscribers on other threads can call the
        // synchronized getters and changed() without waiting on this update.
        EventBus.getDefault().post(new ConfigChangeEvent(context.getApplicationContext()));
    }

    public static synchronized boolean changed(String name) {
        return changedNames.contains(name);
    }

    public static synchronized boolean hasWarning() {
        return !warnings.isEmpty();
    }

    public static synchronized void print() {
        StringBuilder sb = new StringBuilder(TSLog.header("Settings"));
        for (Setting setting : settings.values()) {
            sb.append(TSLog.boxRow(setting.name + ": " + setting.value));
        }
        TSLog.logger.info(sb.toString());
    }

    private static Object read(Setting setting) {
        // A missing key yields the default, so the fallback arguments of the typed getters below
        // are never used.
        if (!preferences.contains(setting.name)) {
            return setting.data;
        }
        // Primitive types are stored natively by save; strings, JSON objects and arrays are stored
        // as text and parsed back through convert.
        switch (setting.type) {
            case BOOLEAN: return preferences.getBoolean(setting.name, false);
            case INTEGER: return preferences.getInt(setting.name, 0);
            case FLOAT: return preferences.getFloat(setting.name, 0f);
            case LONG: return preferences.getLong(setting.name, 0L);
            default:
                try {
                    return convert(setting.type, preferences.getString(setting.name, null));
                } catch (JSONException e) {
                    return setting.data;
                }
        }
    }

    private static Object convert(int type, Object value) throws JSONException {
        // Both Java null and JSONObject.NULL map to null, which save turns into removing the key.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        switch (type) {
            // Boolean.parseBoolean gives true only for the text "true" in any case; any other text
            // gives false.
            case BOOLEAN: return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
            // Numbers are narrowed, so 2.9 becomes 2 for an integer setting; text is parsed, and
            // non-numeric text throws NumberFormatException rather than JSONException.
            case INTEGER: return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case FLOAT: return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
            case LONG: return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            // An existing JSONObject or JSONArray is used as given; text is parsed, which is how
            // stored strings turn back into JSON.
            case OBJECT: return value instanceof JSONObject ? value : new JSONObject(value.toString());
            case ARRAY: return value instanceof JSONArray ? value : new JSONArray(value.toString());
            // STRING settings, and any other type, become the value's text.
            default: return value.toString();
        }
    }

    private static void save() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Setting setting : settings.values()) {
            if (!setting.persist) {
                continue;
            }
            Object value = setting.value;
            // Removing the key makes read return the default on the next load.
            if (value == null) {
                editor.remove(setting.name);
            } else if (value instanceof Boolean) {
                editor.putBoolean(setting.name, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(setting.name, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(setting.name, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(setting.name, (Long) value);
            } else {
                editor.putString(setting.name, value.toString());
            }
        }
        // commit writes before returning, so the caller holds the class lock for the whole write.
        editor.commit();
    }

    private static synchronized Object get(String name) {
        // Throws NullPointerException for a name not defined in the static block.
        return settings.get(name).value;
    }

    private static synchronized void set(String name, Object value) {
        settings.get(name).setValue(value);
        // Before load there are no preferences, so the value lives only in memory until the next
        // load overwrites it.
        if (preferences != null) {
            save();
        }
    }

    /**
     * The int, long and float getters unbox the stored object, so they throw if a JSON null
     * cleared the value; getParams returns null by default.
     */
    public static Boolean getEnabled() { return (Boolean) get("enabled"); }
    public static void setEnabled(boolean enabled) { set("enabled", enabled); }
    public static Boolean getIsMoving() { return (Boolean) get("isMoving"); }
    public static void setIsMoving(boolean isMoving) { set("isMoving", isMoving); }
    public static Boolean getSchedulerEnabled() { return (Boolean) get("schedulerEnabled"); }
    public static void setSchedulerEnabled(boolean enabled) { set("schedulerEnabled", enabled); }
    public static Boolean getDebug() { return (Boolean) get("debug"); }
    public static Boolean getStopOnTerminate() { return (Boolean) get("stopOnTerminate"); }
    public static Boolean getStartOnBoot() { return (Boolean) get("startOnBoot"); }
    public static Boolean getForegroundService() { return (Boolean) get("foregroundService"); }
    public static Boolean getDisableStopDetection() { return (Boolean) get("disableStopDetection"); }
    public static float getStationaryRadius() { return (Float) get("stationaryRadius"); }
    public static int getLocationTimeout() { return (Integer) get("locationTimeout"); }
    public static long getStopTimeout() { return (Long) get("stopTimeout"); }
    public static int getStopAfterElapsedMinutes() { return (Integer) get("stopAfterElapsedMinutes"); }
    public static int getHeartbeatInterval() { return (Integer) get("heartbeatInterval"); }
    public static int getMinimumActivityRecognitionConfidence() { return (Integer) get("minimumActivityRecognitionConfidence"); }
    public static int getGeofenceProximityRadius() { return (Integer) get("geofenceProximityRadius"); }
    public static Boolean getGeofenceInitialTriggerEntry() { return (Boolean) get("geofenceInitialTriggerEntry"); }
    public static String getUrl() { return (String) get("url"); }
    public static String getHttpRootProperty() { return (String) get("httpRootProperty"); }
    public static JSONObject getParams() { return (JSONObject) get("params"); }
    public static JSONObject getHeaders() { return (JSONObject) get("headers"); }
    public static Boolean getAutoSync() { return (Boolean) get("autoSync"); }
    public static Boolean getBatchSync() { return (Boolean) get("batchSync"); }
    public static Integer getMaxBatchSize() { return (Integer) get("maxBatchSize"); }
    public static int getMaxRecordsToPersist() { return (Integer) get("maxRecordsToPersist"); }
    public static JSONArray getSchedule() { return (JSONArray) get("schedule"); }
    public static String getNotificationTitle() { return (String) get("notificationTitle"); }
    public static String getNotificationText() { return (String) get("notificationText"); }
    public static String getNotificationColor() { return (String) get("notificationColor"); }
    public static String getNotificationIcon() { return (String) get("notificationIcon"); }

    /**
     * The HTTP method as a Volley request method.
     */
    public static int getHttpMethod() {
        // Only PUT, in any case, maps to PUT; every other text, GET included, falls back to POST.
        String method = (String) get("method");
        if (method.equalsIgnoreCase("PUT")) {
            return Request.Method.PUT;
        }
        return Request.Method.POST;
    }

    /**
     * The DetectedActivity types that mean moving.
     */
    public static List<Integer> getTriggerActivities() {
        List<Integer> types = new ArrayList<Integer>();
        // Names are trimmed and lower-cased, so " Walking" matches; the default text yields
        // IN_VEHICLE, ON_BICYCLE, ON_FOOT, RUNNING, WALKING in that order.
        for (String name : ((String) get("triggerActivities")).split(",")) {
            switch (name.trim().toLowerCase()) {
                case "in_vehicle": types.add(DetectedActivity.IN_VEHICLE); break;
                case "on_bicycle": types.add(DetectedActivity.ON_BICYCLE); break;
                case "on_foot": types.add(DetectedActivity.ON_FOOT); break;
                case "still": types.add(DetectedActivity.STILL); break;
                case "walking": types.add(DetectedActivity.WALKING); break;
                case "running": types.add(DetectedActivity.RUNNING); break;
                // Unknown or blank names add nothing, so a text with no known names yields an
                // empty list.
                default: break;
            }
        }
        return types;
    }
}
