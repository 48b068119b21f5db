/*
 * Turns Play services fixes into recorded locations. Single-location requests are kept in a map by
 * id until they are finished or time out. Their results and timeouts, continuous update batches
 * and geofencing events all arrive as EventBus events, since the constructor registers this
 * instance. Each recorded location updates lastGoodLocation, is persisted, goes to the geofence
 * manager and, when auto sync has a URL, triggers an HTTP flush. A motion-change request that
 * completes while moving starts the continuous updates that startUpdatingLocation sends to
 * LocationService.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives positions: single-location requests, continuous updates while moving, and the
 * recording of each received location.
 */
public class TSLocationManager {
    /** Error given to a single-location request's callback when it timed out without a fix. */
    public static final int ERROR_TIMEOUT = 408;

    /**
     * Ten seconds between continuous updates, with half of that, 5 seconds, as the fastest rate
     * accepted.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 10000;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    /**
     * Pending single-location requests by id, guarded by the map's own monitor rather than this
     * instance's; a request stays in it from keep until release removes it, and only the caller
     * that removes it finishes or answers it.
     */
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<Integer, SingleLocationRequest>();
    /**
     * Non-null exactly while continuous updates are requested; it is also the handle used to
     * remove them.
     */
    private PendingIntent updatesIntent;
    private Location lastGoodLocation;

    public TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        // Registering here is what makes the @Subscribe methods below receive results.
        EventBus.getDefault().register(this);
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return keep(SingleLocationRequest.getMotionChangePosition(context, googleApiClient, callback));
    }

    public SingleLocationRequest getCurrentPosition(int action) {
        return getCurrentPosition(action, null);
    }

    public SingleLocationRequest getCurrentPosition(int action, TSCallback callback) {
        return keep(SingleLocationRequest.getCurrentPosition(context, googleApiClient, action, callback));
    }

    public void cancelRequest(SingleLocationRequest request) {
        // Only a caller that succeeds in removing the request finishes it, so a cancel racing a
        // result or a timeout cannot finish it twice.
        if (release(request)) {
            request.finish();
        }
    }

    public synchronized Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    /**
     * Continuous updates, delivered to LocationService while moving.
     */
    public synchronized void startUpdatingLocation() {
        // A second call while updates are running is ignored, so the interval cannot change
        // without stopping first.
        if (updatesIntent != null) {
            return;
        }
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION);
        // stopUpdatingLocation removes exactly this PendingIntent, so it is kept in updatesIntent.
        updatesIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_MILLIS)
                .setFastestInterval(UPDATE_INTERVAL_MILLIS / 2);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, updatesIntent);
    }

    public synchronized void stopUpdatingLocation() {
        if (updatesIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, updatesIntent);
            updatesIntent = null;
        }
    }

    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request;
        synchronized (requests) {
            request = requests.get(result.getRequestId());
        }
        // Results for unknown ids, such as already finished or cancelled requests, and results
        // without a location are ignored.
        if (request == null || result.getLocation() == null) {
            return;
        }
        // addLocation may complete the request; a request that is already complete takes no
        // further samples.
        if (!request.isComplete()) {
            request.addLocation(result.getLocation());
        }
        // Goes on only if this call both sees the request complete and wins its removal: two
        // results arriving together can both see it complete, but only one removes it.
        if (!request.isComplete() || !release(request)) {
            return;
        }
        request.finish();
        Location location = request.getBestLocation();
        synchronized (this) {
            lastGoodLocation = location;
        }
        // Only requests with the motion-change action are recorded and may start continuous
        // updates; others only update lastGoodLocation and answer their callback.
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) {
            record(location);
            if (Settings.getIsMoving()) {
                startUpdatingLocation();
            }
        }
        // The callback runs after all bookkeeping, on the thread that posted the result.
        if (request.callback != null) {
            request.callback.success(location);
        }
    }

    /**
     * A request posts itself when it timed out without a fix.
     */
    @Subscribe
    public void onSingleLocationTimeout(SingleLocationRequest request) {
        // release decides here too: a request already finished by a result or cancelled is no
        // longer in the map, so its timeout is dropped; otherwise the callback gets ERROR_TIMEOUT
        // (408).
        if (release(request) && request.callback != null) {
            request.callback.error(ERROR_TIMEOUT);
        }
    }

    @Subscribe
    public void onLocationResult(LocationResult result) {
        // Every location of a batch is recorded in order, each with its own UUID and the current
        // moving flag.
        for (Location location : result.getLocations()) {
            record(location);
        }
    }

    @Subscribe
    public void onGeofencingEvent(GeofencingEvent event) {
        // The location that triggered the transition is recorded like any other fix.
        record(event.getTriggeringLocation());
    }

    private void record(Location location) {
        // The moving flag is read once, so the stored record and the geofence manager see the same
        // value.
        boolean isMoving = Settings.getIsMoving();
        // lastGoodLocation is set even when persisting fails below.
        synchronized (this) {
            lastGoodLocation = location;
        }
        TSLocation tsLocation = new TSLocation(location, isMoving);
        // A failed write is only logged; geofence handling and sync still go ahead.
        if (!BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) {
            TSLog.logger.warn(TSLog.warn("Location not persisted: " + tsLocation.getUUID()));
        }
        GeofenceManager.getInstance(context, googleApiClient).onLocationUpdate(location, isMoving);
        // A flush needs auto sync on and a non-empty URL; getUrl must not return null here.
        if (Settings.getAutoSync() && !Settings.getUrl().isEmpty()) {
            HttpService.getInstance(context).flush();
        }
    }

    /**
     * Registers by id; a request whose id is already present replaces the one in the map.
     */
    private SingleLocationRequest keep(SingleLocationRequest request) {
        synchronized (requests) {
            requests.put(request.id, request);
        }
        return request;
    }

    /**
     * True only for the call that actually removed the request, which makes removal the single
     * gate for finishing or answering it.
     */
    private boolean release(SingleLocationRequest request) {
        synchronized (requests) {
            return requests.remove(request.id) != null;
        }
    }
}
