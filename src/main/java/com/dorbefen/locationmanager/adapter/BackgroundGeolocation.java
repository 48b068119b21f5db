/*
 * Holds the one process-wide instance that ties the library together: building it loads Settings,
 * starts the log, creates a GoogleApiClient, hands that client to the location and geofence
 * managers, and only then connects it, so every component shares one client. Its connection
 * callback and a provider-change receiver turn system changes into EventBus events. Its
 * activity-lifecycle callbacks count live activities, so ActivityDestroyed is posted once the last
 * one goes. Activity recognition is requested through one cached PendingIntent, which
 * onDestroyService removes together with location updates and geofences, while the location store
 * is a separate lazily built singleton reached through getLocationDAO.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's facade: settings, log, Play services connection, location and geofence managers.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks, Application.ActivityLifecycleCallbacks {
    /**
     * Interval in milliseconds (10 seconds) asked of Play services between activity detections.
     */
    private static final long ACTIVITY_DETECTION_INTERVAL_MILLIS = 10000;

    /**
     * Built once by getInstance; every later call returns it, whatever Context it is given.
     */
    private static BackgroundGeolocation instance;
    /**
     * Shared store of recorded locations, built lazily by getLocationDAO on the application
     * Context.
     */
    private static SQLiteLocationDAO locationDAO;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    private final TSLocationManager locationManager;
    private final GeofenceManager geofenceManager;
    /**
     * Cached so the same PendingIntent is used both to request activity updates and to remove them
     * later; null while none are requested.
     */
    private PendingIntent activityRecognitionIntent;
    /**
     * Count of activities created but not yet destroyed, guarded by this instance's lock.
     */
    private int liveActivities = 0;

    /** A wanted motion state, answered on its callback with a position or an error. */
    public static class ChangePaceTask {
        private final boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /** Posted when the app's last live activity is destroyed. */
    public static class ActivityDestroyed {
    }

    /**
     * Synchronized so two first callers cannot build two instances; only the application Context
     * reaches the constructor, so the singleton never holds an Activity and can register itself
     * for lifecycle callbacks.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Settings and the log are set up before any manager is built, so they are ready when the
        // managers are constructed.
        Settings.load(context);
        TSLog.init(context);
        // One client, built but not yet connected, is shared by the location manager, the geofence
        // manager and requestActivityUpdates; only this class registers for its connection
        // callbacks.
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).build();
        locationManager = new TSLocationManager(context, googleApiClient);
        geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        HttpService.getInstance(context);
        // Lifecycle counting works only when the Context is the Application; otherwise
        // liveActivities stays 0 and isMainActivityActive reports false.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        // On every provider change, posts whether at least one of GPS or network location is
        // enabled; for example GPS off and network on posts true.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                EventBus.getDefault().post(new LocationProviderChangeEvent(
                        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
            }
        }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Connecting comes last, after the callbacks and managers exist; success arrives later
        // through onConnected.
        googleApiClient.connect();
    }

    /**
     * Synchronized lazy construction shared with TSLocationManager.record, so all callers persist
     * through one SQLiteLocationDAO.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /**
     * Only when debug is on, plays the given tone for 500 ms at volume 100 on the notification
     * stream, with a new generator on each call.
     */
    public static void debugTone(int tone) {
        if (Settings.getDebug()) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(tone, 500);
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public GeofenceManager getGeofenceManager() {
        return geofenceManager;
    }

    public TSLocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Asks Play services for activity updates, delivered to ActivityRecognitionService.
     */
    public synchronized void requestActivityUpdates() {
        // Reuses the cached intent on repeat calls; FLAG_UPDATE_CURRENT keeps a single
        // PendingIntent for request code 0 and this service.
        if (activityRecognitionIntent == null) {
            Intent intent = new Intent(context, ActivityRecognitionService.class);
            activityRecognitionIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Needs the shared client to be connected, which GooglePlayServicesConnectedEvent signals;
        // repeat calls re-request with the same PendingIntent instead of adding another.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_DETECTION_INTERVAL_MILLIS, activityRecognitionIntent);
    }

    /**
     * Starts BackgroundGeolocationService directly, with no extras.
     */
    public void startOnBoot() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    public synchronized boolean isMainActivityActive() {
        return liveActivities > 0;
    }

    /**
     * Undoes what tracking set up when BackgroundGeolocationService is destroyed.
     */
    public synchronized void onDestroyService() {
        // Removal uses the same cached PendingIntent that requested the updates, then clears it so
        // a later requestActivityUpdates builds it anew.
        if (activityRecognitionIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityRecognitionIntent);
            activityRecognitionIntent = null;
        }
        // Location updates and geofences are stopped even when no activity updates were active.
        locationManager.stopUpdatingLocation();
        geofenceManager.stop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Only announces the connection; components that wait on the client subscribe to this
        // event.
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    /**
     * No event is posted when the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        liveActivities++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The count is changed and tested under the lock, but the post happens outside it, so
        // EventBus subscribers never run while this instance is locked; with two activities, the
        // first destroy leaves 1 and returns, and the second leaves 0 and posts ActivityDestroyed.
        synchronized (this) {
            liveActivities--;
            if (liveActivities > 0) {
                return;
            }
        }
        EventBus.getDefault().post(new ActivityDestroyed());
    }

    /**
     * This and the remaining lifecycle callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
