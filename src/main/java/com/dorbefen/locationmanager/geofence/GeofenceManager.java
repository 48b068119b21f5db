/*
 * Keeps a rolling subset of the stored geofences near the device registered with the Play services
 * geofencing API. Locations enter through onLocationUpdate, and processLocation asks the DAO for
 * up to maxResults geofences within the proximity radius. It compares them with activeIds, removes
 * registrations that are no longer nearby, registers new ones with a PendingIntent aimed at
 * GeofenceService, and sends callbacks the activated and stopped lists. The create and destroy
 * methods write to the DAO and then post a debounced RefreshTask, which re-reads the stored count
 * and re-evaluates the last location. Evaluation only has an effect between start and stop.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    private static String label = TSGeofence.decodeString(TSGeofence.encoded(""));
    /**
     * Caps how many nearby geofences one evaluation passes to the platform.
     */
    private static int maxResults = 100;
    private static GeofenceManager instance = null;
    private static long retryIntervalMillis = 1000L;

    private Context context;
    private GoogleApiClient apiClient;
    private Handler handler;
    /**
     * Gates processLocation; set by start, cleared by stop.
     */
    private boolean active;
    /**
     * While false, the next evaluation reports every nearby geofence as activated, not only newly
     * registered ones; processLocation sets it after each evaluation, and start and reload clear
     * it.
     */
    private boolean dirty;
    /**
     * Previous motion state, compared in onLocationUpdate to detect a start or stop of movement.
     */
    private boolean lastIsMoving;
    /**
     * The single RefreshTask that scheduleRefresh reposts; refreshFromStore cancels and nulls it.
     */
    private Runnable pendingRefresh;

    // Geofence Proximity Monitor properties
    private long updateIntervalMillis;
    private Location lastLocation;
    private Long lastLocationTime;
    /**
     * Debounce delay for scheduleRefresh (250 ms), so a burst of create or destroy calls triggers
     * one refresh.
     */
    private long refreshDelayMillis;
    /**
     * Cached DAO row count; while it is zero, onLocationUpdate only caches locations.
     */
    private int storedCount;
    private PendingIntent pendingIntent;
    /**
     * Identifiers currently registered with the geofencing API, diffed against each nearby query.
     */
    private List<String> activeIds;

    private ArrayList<String> registeredIds = new ArrayList<String>();
    private String requestId;

    private List<TSCallback> callbacks = new ArrayList<TSCallback>();

    /**
     * Singleton instance
     * @param client Google API client
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient client) {
        // Later calls return the first instance and ignore their arguments until destroy resets
        // it.
        if (instance == null) {
            // The application context lives as long as the singleton, unlike a passed-in Activity.
            instance = new GeofenceManager(context.getApplicationContext(), client);
        }
        return instance;
    }

    public GeofenceManager(Context context, GoogleApiClient client) {
        this.context = context;
        this.apiClient = client;

        // The no-argument Handler binds to the constructing thread's looper, so refresh tasks run
        // on that thread.
        handler = new Handler();
        updateIntervalMillis = 30000;
        refreshDelayMillis = 250;

        lastIsMoving = false;
        active = false;
        dirty = false;
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        storedCount = dao.count();
        activeIds = new ArrayList<String>();

        EventBus eventBus = EventBus.getDefault();
        // EventBus throws when a subscriber is registered twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC delivery runs on a background thread, which is one reason processLocation is
     * synchronized.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(TSGeofence.decodeString(TSGeofence.encoded("")))) {
            refreshLastLocation();
        }
    }

    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            GeofenceManager.this.refreshFromStore();
        }
    }
    /**
     * Reposts itself before refreshing, so it repeats every updateIntervalMillis until removed
     * from the handler.
     */
    private class PeriodicRefreshTask implements Runnable {
        @Override
        public void run() {
            // Reschedule.
            handler.postDelayed(this, updateIntervalMillis);
            GeofenceManager.this.refreshFromStore();
        }
    }

    /**
     * Re-reads the stored geofence count and re-evaluates the last location.
     */
    private void refreshFromStore() {
        // This refresh makes any queued debounced refresh redundant.
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
            pendingRefresh = null;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        storedCount = dao.count();

        // The count is refreshed even when inactive, so a later start sees current data.
        if (!active || lastLocation == null) { return; }
        processLocation(lastLocation);
    }

    /**
    * Starts the GeofenceProximity monitoring algorithm
    *
    **/
    public void start() {
        active = true;
        dirty = false;
        // The first evaluation after start therefore registers everything nearby and reports it
        // all. Start itself evaluates nothing; that waits for the next location or refresh.
        activeIds.clear();
    }

    /**
    * Stops the GeofenceProximity monitoring algorithm
    *
    **/
    public void stop() {
        active = false;
        // With no lastLocationTime, the first location after a restart passes the interval check.
        lastLocation = null;
        lastLocationTime = null;
        stopMonitoring();
    }

    /**
     * Adds a listener for changes in the set of monitored geofences.
     *
     * @param event {String}
     * @param callback {TSCallback}
     */
    public void addCallback(String event, TSCallback callback) {
        // Other event names are ignored without error. reload sends the new listener the full
        // nearby list right away.
        if (event.equalsIgnoreCase(TSGeofence.decodeString(TSGeofence.encoded("")))) {
            callbacks.add(callback);
            reload();
        }
    }

    /**
     * Remove all geofences change listeners
     */
    public void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Add a Geofence
     *
     * @param config
     * @param callback {TSCallback}
     */
    public void createGeofence(JSONObject config, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Because the refresh is posted with a delay, it is scheduled even if the identifier
        // lookup below fails and returns.
        scheduleRefresh();

        String identifier = "";
        try {
            // A config without the identifier key throws here, so nothing is inserted.
            identifier = config.getString(TSGeofence.decodeString(TSGeofence.encoded("")));
        } catch (JSONException e) {
            callback.error(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return;
        }

        if (dao.create(config)) {
            callback.success(identifier);
        } else {
            // DAO errors are joined with no separator.
            StringBuffer sb = new StringBuffer();
            for (String error: dao.getErrors()) {
                sb.append(error);
            }
            callback.error(sb.toString());
        }
    }

    public void createGeofences(JSONArray geofences, TSCallback callback) {
        // An empty array is rejected before touching the DAO.
        if (geofences.length() == 0) {
            callback.error(TSGeofence.decodeString(TSGeofence.encoded("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        int numInserted = dao.create(geofences);
        scheduleRefresh();

        // One inserted row is enough for success, even if others failed.
        if (numInserted > 0) {
            callback.success(true);
        } else {
            callback.error(TSGeofence.decodeString(TSGeofence.encoded("")));
        }
    }

    /**
     * Destroy a Geofence
     * @param identifier
     * @param callback
     */
    public void destroyGeofence(String identifier, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (dao.destroy(identifier)) {
            callback.success(identifier);
        } else {
            callback.error(TSGeofence.decodeString(TSGeofence.encoded("")) + identifier + TSGeofence.decodeString(TSGeofence.encoded("")));
        }
        scheduleRefresh();
    }

    public void destroyGeofences(JSONArray identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty identifier list means every stored geofence is destroyed.
        if (identifiers.length() == 0) {
            dao.destroyAll();
            callback.success(true);
        } else {
            try {
                for (int i=0; i<identifiers.length(); i++) {
                    String id = identifiers.getString(i);
                    // Each destroy result is ignored, so an unknown identifier does not fail the
                    // batch.
                    dao.destroy(id);
                }
                callback.success(true);
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.error(e.getMessage());
            }
        }
        scheduleRefresh();
    }

    /**
    * Feeds a new location into proximity monitoring.
    *
    * @param location
    * @param isMoving
    **/
    public void onLocationUpdate(Location location, boolean isMoving) {
        // The location is still cached so that start followed by a refresh, or reload, can
        // evaluate it later.
        if (!active || storedCount == 0) { lastLocation = location; return; }

        boolean motionChanged = isMoving != lastIsMoving;
        // The interval is measured from the last evaluated fix, since processLocation sets
        // lastLocationTime. For example, with an evaluation at 0 s and moving fixes at 10 s and 20
        // s, those fixes are skipped and the fix at 30 s is evaluated.
        boolean onUpdateInterval = lastLocationTime == null || ((location.getTime() - lastLocationTime) >= updateIntervalMillis);

        lastIsMoving = isMoving;
        // Stationary fixes are evaluated only when motion state flips or when nothing is cached
        // yet.
        if ((isMoving && onUpdateInterval) || motionChanged) {
            processLocation(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            processLocation(location);
        }
        lastLocation = location;
    }

    /**
     * Re-evaluates the last location, reporting all nearby geofences to listeners.
     */
    public void reload() {
        dirty = false; // <-- force listeners to be notified on the next evaluation
        this.refreshLastLocation();
    }

    /**
    * Refreshes the state of the dynamic Geofences with the last recorded location.
    *
    **/
    public void refreshLastLocation() {
        if (lastLocation != null) {
            this.processLocation(lastLocation);
        }
    }

    /**
     * Synchronized because the event-bus thread, the handler thread and external callers can all
     * reach it.
     */
    private synchronized void processLocation(Location location) {
        if (!active) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.decodeString(TSGeofence.encoded(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.decodeString(TSGeofence.encoded(""))));
            return;
        }

        // onLocationUpdate reads this timestamp for its interval check.
        lastLocationTime = location.getTime();

        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // The list is trimmed below to just the geofences not yet registered.
        List<TSGeofence> geofences = dao.allWithinRadius(
                Settings.getGeofenceProximityRadius(),
                 location.getLatitude(),
                  location.getLongitude(),
                  maxResults
        );

        List<String> stopped = new ArrayList<String>();
        Map<String, TSGeofence> hash = new HashMap<String, TSGeofence>();
        // Keyed by identifier so each entry of activeIds can be matched in constant time.
        for (TSGeofence geofence : geofences) { hash.put(geofence.identifier, geofence); }

        // Until the first evaluation, every nearby geofence is reported as activated
        List<TSGeofence> activated = new ArrayList<TSGeofence>();
        if (!this.dirty) {
            for (TSGeofence geofence : geofences) {
                activated.add(geofence);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.decodeString(TSGeofence.encoded("")) + geofences.size() + TSGeofence.decodeString(TSGeofence.encoded("")) + this.storedCount + TSGeofence.decodeString(TSGeofence.encoded("")) + Settings.getGeofenceProximityRadius() + TSGeofence.decodeString(TSGeofence.encoded(""))));

        // Example: with activeIds {A,B} and nearby {B,C}, B is dropped from the list so it is not
        // re-added, A is stopped, and C is registered below.
        for (String identifier: activeIds) {
            if (hash.containsKey(identifier)) {
                // The object comes from the same list, so the removal matches that entry.
                geofences.remove(hash.get(identifier));
                sb.append(TSLog.boxRow(TSGeofence.decodeString(TSGeofence.encoded("")) + identifier));
            } else {
                stopped.add(identifier);
            }
        }
        GoogleApiClient apiClient = this.apiClient;
        // Remove unmatching geofences
        if (stopped.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(apiClient, stopped);
            for (String identifier : stopped) {
                sb.append(TSLog.boxRow(TSGeofence.decodeString(TSGeofence.encoded("")) + identifier));
                activeIds.remove(identifier);
            }
        }
        // Add matching geofences
        if (geofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // The choice is whether a device already inside a geofence gets an enter event when it
            // is registered.
            if (Settings.getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                builder.setInitialTrigger(0);
            }
            for(TSGeofence geofence : geofences) {
                // While dirty is false, every nearby geofence is already in activated, so this
                // check avoids duplicates.
                if (!activated.contains(geofence)) {
                    activated.add(geofence);
                }
                activeIds.add(geofence.identifier);
                sb.append(TSLog.boxRow(TSGeofence.decodeString(TSGeofence.encoded("")) + geofence.identifier));
                builder.addGeofence(geofence.build());
            }

            GeofencingRequest geofencingRequest = builder.build();

            Intent intent = new Intent(context, GeofenceService.class);

            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
            // which lets stopMonitoring remove all of these registrations through one intent.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // Missing location permission raises SecurityException; it is logged, and the
                // identifiers stay in activeIds.
                LocationServices.GeofencingApi.addGeofences(apiClient, geofencingRequest, pendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(TSGeofence.decodeString(TSGeofence.encoded("")) + e.getMessage()), e);
            }
        }
        sb.append(TSGeofence.decodeString(TSGeofence.encoded("")));
        TSLog.logger.debug(sb.toString());

        this.dirty = true;

        // Listeners are not called when nothing changed and geofences exist; with no stored
        // geofences they still get an event with empty lists.
        if ((stopped.size() + activated.size()) == 0 && this.storedCount > 0) {
            return;
        }

        // Notify listeners
        Iterator<TSCallback> iterator = callbacks.iterator();
        // The JSON payload is built only if at least one listener exists.
        if (iterator.hasNext()) {
            JSONArray activatedList = new JSONArray();
            JSONArray stoppedList = new JSONArray();

            JSONObject event = new JSONObject();
            try {
                for (String identifier : stopped) {
                    stoppedList.put(identifier);
                }
                for (TSGeofence geofence : activated) {
                    activatedList.put(geofence.asJson());
                }
                event.put(TSGeofence.decodeString(TSGeofence.encoded("")), activatedList);
                event.put(TSGeofence.decodeString(TSGeofence.encoded("")), stoppedList);
                while(iterator.hasNext()) {
                    TSCallback callback = iterator.next();
                    callback.success(event);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    /**
     * Stops watching any tracked Geofences.
     * 
     **/
    private void stopMonitoring() {
        activeIds.clear();
        // Removal needs a connected client; otherwise pendingIntent is kept for a later attempt.
        if (pendingIntent != null && apiClient != null && apiClient.isConnected()) {
            TSLog.logger.debug(TSLog.off(TSGeofence.decodeString(TSGeofence.encoded(""))));
            LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent);
            pendingIntent = null;
        }
        // An event with both lists empty tells listeners that nothing is monitored any more.
        if (!callbacks.isEmpty()) {
            Iterator<TSCallback> iterator = callbacks.iterator();
            JSONArray activatedList = new JSONArray();
            JSONArray stoppedList = new JSONArray();
            JSONObject event = new JSONObject();
            try {
                event.put(TSGeofence.decodeString(TSGeofence.encoded("")), activatedList);
                event.put(TSGeofence.decodeString(TSGeofence.encoded("")), stoppedList);
                while (iterator.hasNext()) {
                    TSCallback callback = iterator.next();
                    callback.success(event);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    /**
     * Each call pushes the single pending refresh back by refreshDelayMillis, so rapid edits
     * coalesce into one refresh.
     */
    private void scheduleRefresh() {
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
        } else {
            pendingRefresh = new RefreshTask();
        }
        handler.postDelayed(pendingRefresh, refreshDelayMillis);
    }

    public void destroy() {
        stop();
        apiClient = null;
        // Clearing the static instance lets getInstance build a fresh manager afterward.
        instance = null;
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
