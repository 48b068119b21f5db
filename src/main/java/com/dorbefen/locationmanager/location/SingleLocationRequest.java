/*
 * Runs one fused-location acquisition that asks for up to maxAttempts high-accuracy fixes,
 * delivered by a PendingIntent aimed at LocationService, and ends on enough fixes, a good enough
 * fix or a timeout. The static factories build an instance and call start, which applies optional
 * JSON overrides, registers the updates and posts a timeout on the main looper. Each fix that
 * comes back is passed to addLocation, which tags its extras and may zero maxAttempts, and
 * isComplete compares the fix count with maxAttempts. finish runs at most once; after a timeout it
 * posts either a SingleLocationResult holding the best fix or the request itself on EventBus, then
 * cancels the timer and the updates.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleLocationRequest {

    public static final int ACTION_MOTION_CHANGE = 1;
    public static final int ACTION_GET_CURRENT_POSITION = 2;
    public static final int ACTION_PROVIDER_CHANGE = 3;
    public static final int ACTION_GET_CURRENT_STATE = 4;

    public static final Float GOOD_ACCURACY_THRESHOLD = 10f;
    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;

    /**
     * Shared by all instances; init increments it before copying, so the first id handed out is
     * 1001 and each later one is one higher.
     */
    private static int nextId = 1000;

    private Handler timerHandler;
    private GoogleApiClient googleApiClient;
    private Context context;
    private PendingIntent pendingIntent;
    private Runnable timeoutRunnable;

    private boolean finished;
    private ArrayList<Location> locations;

    /**
     * Also used as the PendingIntent request code and as the suffix of the Intent action, which
     * keeps each request's PendingIntent separate.
     */
    public int id = 0;
    public int action;
    private int timeout;

    /**
     * Used both as the number of updates requested and as the completion threshold; setting it to
     * 0 makes isComplete true at once.
     */
    public int maxAttempts;
    /**
     * Set only by the timeout runnable and read and cleared in finish.
     */
    public Boolean timedOut;
    public JSONObject arguments;
    /**
     * Stays null unless the arguments supply it, in which case addLocation compares against the
     * stationary radius instead.
     */
    private Integer desiredAccuracy;
    public TSCallback callback;

    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback)
    {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(SingleLocationRequest.ACTION_MOTION_CHANGE, null);

        return request;
    }

    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject arguments, @Nullable TSCallback callback)
    {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, arguments);

        return request;
    }

    /**
     * The caller picks the action code, and no arguments are passed, so the default attempts and
     * timeout apply.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSCallback callback)
    {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);

        return request;
    }

    /**
     * Instance created empty.
     * Must explicitly be started with #start
     * @param context
     * @param googleApiClient
     */
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        this.init();

        // The main looper is used so the timeout runs on the UI thread whichever thread built the
        // request.
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context    = context;
        this.locations  = new ArrayList<Location>();
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        this.init();

        this.timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context    = context;
        this.locations  = new ArrayList<Location>();
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
        this.callback = callback;
    }

    /**
     * Create a SingleLocationRequest from an existing Location.
     * @param location
     */
    public SingleLocationRequest(Location location) {
        this.init();

        this.locations  = new ArrayList<Location>();
        // With maxAttempts 0, isComplete is already true, so addLocation below will not flag this
        // fix as incomplete.
        this.maxAttempts = 0; // <-- this indicates that it's complete.
        this.finished = false;
        this.action = ACTION_GET_CURRENT_POSITION;

        Bundle extras = location.getExtras();
        // The id is stored only when the fix already has extras; a missing Bundle is created later
        // in addLocation, without the id.
        if (extras != null) {
            extras.putInt(TSLocation.decodeString(WatchPositionResult.encoded("")), this.id);
        }
        this.addLocation(location);
    }

    private void init() {
        // Called first in every constructor, so each instance gets a fresh id and a cleared
        // timeout state.
        nextId++;
        this.id = nextId;
        this.timedOut = false;
        finished = false;
    }

    /**
     * Start the single-location request
     * @param arguments optional options that may override maxAttempts, timeout and desiredAccuracy
     */

    public void start(int action, @Nullable JSONObject arguments) {
        this.arguments = arguments;
        this.action = action;
        // The timeout is in seconds and is multiplied by 1000 below; for example, 30 becomes a
        // 30000 ms expiration and delay.
        this.timeout = Settings.getLocationTimeout();
        if (arguments != null) {
            // A JSONException in one read skips the reads after it, while overrides already
            // applied stay in place.
            try {
                if (arguments.has(TSLocation.decodeString(WatchPositionResult.encoded(""))))                  { this.maxAttempts = arguments.getInt(TSLocation.decodeString(WatchPositionResult.encoded(""))); }
                if (arguments.has(TSLocation.decodeString(WatchPositionResult.encoded("")))) { this.timeout = arguments.getInt(TSLocation.decodeString(WatchPositionResult.encoded(""))); }
                if (arguments.has(TSLocation.decodeString(WatchPositionResult.encoded("")))) { this.desiredAccuracy = arguments.getInt(TSLocation.decodeString(WatchPositionResult.encoded(""))); }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Zero intervals and displacement let fixes arrive as fast as the provider produces them,
        // until the count or the expiration stops them.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(this.maxAttempts)
                .setExpirationDuration(this.timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent locationService = new Intent(context, LocationService.class);
        // The action string differs per id so Intents of concurrent requests are not equal, and
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
        locationService.setAction(TSLocation.decodeString(WatchPositionResult.encoded("")) + Integer.toString(this.id));
        pendingIntent = PendingIntent.getService(context, this.id, locationService, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
        } catch (SecurityException e) {
            // On a permission failure the error is logged and broadcast with this action, but the
            // timeout below is still posted, so finish will run later.
            TSLog.logger.error(TSLog.error(TSLocation.decodeString(WatchPositionResult.encoded(""))+e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }

        // A handler to end the request after timeout.
        timeoutRunnable = createTimeoutHandler();
        timerHandler.postDelayed(timeoutRunnable, this.timeout * 1000);
    }

    // Creates a new Runnable for #timerHandler
    private Runnable createTimeoutHandler() {
        return new Runnable() {
            public void run() {
                // Set before finish so that finish takes its timeout branch.
                timedOut = true;
                finish();
            }};
    }

    /**
     * Add a recorded-location received from LocationService into this single-location request.
     * @param location
     */
    public void addLocation(Location location) {
        locations.add(location);

        if (desiredAccuracy != null) {
            // Example: with desiredAccuracy 20, a fix reporting accuracy 15 zeroes maxAttempts and
            // completes the request.
            if (location.getAccuracy() <= desiredAccuracy) {
                this.maxAttempts = 0;
            }
        } else {
            if (location.getAccuracy() <= Settings.getStationaryRadius()) {
                this.maxAttempts = 0;
            }
        }

        // Guarantees a Bundle exists before the keys below are written.
        Bundle extras = location.getExtras();
        if (extras == null) {
            location.setExtras(new Bundle());
            extras = location.getExtras();
        }

        if (this.arguments != null) {
            // The original arguments travel with the fix as a JSON string.
            extras.putString(TSLocation.decodeString(WatchPositionResult.encoded("")), this.arguments.toString());
        }
        // Only fixes that leave the request incomplete get this flag; with maxAttempts 3, a first
        // fix at accuracy 50 makes the count 1 of 3 and is flagged.
        if (!this.isComplete()) {
            extras.putBoolean(TSLocation.decodeString(WatchPositionResult.encoded("")), true);
        }
    }

    /**
     * Return the location having the best accuracy received within this location-request.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        // A smaller accuracy radius is better; the first fix seeds the search and is compared with
        // itself, so ties keep the earliest fix.
        for (Location location : locations) {
            if (bestLocation == null) {
                bestLocation = location;
            }
            if (bestLocation != null && location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        if (bestLocation != null) {
            Bundle extras = bestLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
                bestLocation.setExtras(extras);
                extras = bestLocation.getExtras();
            }
            // One key is cleared from the chosen fix's extras before the optional flag is copied.
            extras.remove(TSLocation.decodeString(WatchPositionResult.encoded("")));
            // Copy an optional flag from the arguments into the extras.
            if (arguments != null) {
                try {
                    // The boolean is copied only when the arguments contain that key.
                    if (arguments.has(TSLocation.decodeString(WatchPositionResult.encoded(""))))                             { extras.putBoolean(TSLocation.decodeString(WatchPositionResult.encoded("")), arguments.getBoolean(TSLocation.decodeString(WatchPositionResult.encoded(""))));                   }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    /**
     * Stop request, cleanup resources and fetch best-location
     */
    public void finish()
    {
        // Guards against running twice, for example when the timeout fires after finish was
        // already called.
        if (this.finished) {
            return;
        }
        this.finished = true;

        // If the acquisition request timed-out but we got some locations, we're going to deliver the best location with whatever processing we've accumulated.
        if (this.timedOut) {
            TSLog.logger.warn(TSLog.warn(TSLocation.decodeString(WatchPositionResult.encoded("")) + this.id));
            if (!this.locations.isEmpty()) {
                TSLog.logger.info(TSLog.notice(TSLocation.decodeString(WatchPositionResult.encoded(""))));
                // Setting maxAttempts to the count makes isComplete true, and clearing timedOut
                // marks the result as a delivered fix, not a failure.
                this.maxAttempts = this.locations.size();
                this.timedOut = false;
                SingleLocationResult request = new SingleLocationResult(this.id, this.getBestLocation());
                EventBus.getDefault().post(request);
            } else {
                // Trigger the error-handling
                EventBus.getDefault().post(this);
            }
        }

        // Needed when finish is reached before the timeout, so the runnable does not fire later.
        if (timeoutRunnable != null) {
            timerHandler.removeCallbacks(timeoutRunnable);
        }
        // Updates are removed only while the client is connected.
        if (pendingIntent != null && googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
        }
    }

    /**
     * Determine whether the number of locations received has hit the max-attempts.
     * @return true if locations.size() >= maxAttempts
     */
    public boolean isComplete()
    {
        // Example: with maxAttempts 3 and two fixes received this is false; after a timeout or a
        // good enough fix it is true.
        return locations.size() >= maxAttempts;
    }
}
