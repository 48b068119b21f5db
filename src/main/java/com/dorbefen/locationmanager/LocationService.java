/*
 * Handles four kinds of intent on an IntentService worker thread, told apart by action string:
 * location results, a watch-position result, a stop timeout and a heartbeat. Before dispatch it
 * requires loaded Settings; if they are not loaded it cancels the AlarmManager alarm matching the
 * intent and stops, and invalid Settings also stop it. Each location in a result is tagged with
 * battery level, charging state, a random UUID and an optional request id taken from the action,
 * then the result is posted on the default EventBus as a SingleLocationResult, WatchPositionResult
 * or raw LocationResult. Heartbeat and stop-timeout actions become HeartbeatEvent and
 * StopTimeoutEvent posts while the enabled setting is on.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants.decryptPrimary(Constants.decryptFallback(""));

    private static final float MINIMUM_ACCURACY         = 1000f;

    public static final String EVENT_LOCATION           = Constants.decryptPrimary(Constants.decryptFallback(""));
    public static final String EVENT_STOP_TIMEOUT       = Constants.decryptPrimary(Constants.decryptFallback(""));
    public static final String EVENT_HEARTBEAT          = Constants.decryptPrimary(Constants.decryptFallback(""));
    public static final String EVENT_WATCH_POSITION     = Constants.decryptPrimary(Constants.decryptFallback(""));

    /**
     * Request codes keep one PendingIntent per action kind; the unloaded-settings branch rebuilds
     * a PendingIntent with the code for the action so AlarmManager.cancel can match an alarm set
     * with that code and an equal intent.
     */
    public static final int LOCATION_REQUEST_CODE        = 1;
    public static final int HEARTBEAT_REQUEST_CODE       = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE    = 3;
    public static final int WATCH_POSITION_REQUEST_CODE  = 4;

    public LocationService() {
        super(Constants.decryptPrimary(Constants.decryptFallback("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Without loaded settings the service cannot act, so it cancels the matching alarm to keep
        // the intent from repeating and stops. An action matching none of the four checks keeps
        // request code 0.
        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.decryptPrimary(Constants.decryptFallback(""))));

            int requestCode = 0;

            // This test uses contains on the lowercased action rather than equality, so an action
            // with extra text, such as the request-id part parsed in onLocation, still maps to
            // LOCATION_REQUEST_CODE.
            if (action.toLowerCase().contains(
                    Constants.decryptPrimary(Constants.decryptFallback("")))) {
                requestCode = LOCATION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
                requestCode = WATCH_POSITION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
                requestCode = STOP_TIMEOUT_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
                requestCode = HEARTBEAT_REQUEST_CODE;
            }
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decryptPrimary(Constants.decryptFallback("")));
            alarmManager.cancel(pendingIntent);
            this.stopSelf();
            return;
        }


        if (!Settings.isValid()) {
            this.stopSelf();
            return;
        }

        // A contains-match and one exact action both go to onLocation, which tells them apart
        // later by request id and by comparing the action again.
        if (action.toLowerCase().contains(Constants.decryptPrimary(Constants.decryptFallback("")))
            || action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.decryptPrimary(Constants.decryptFallback("")))) {
            onHeartbeat(intent);
        }
    }

    /**
     * Logs and stops the service when EventBus reports an event that found no subscriber.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decryptPrimary(Constants.decryptFallback(""))));
        this.stopSelf();
    }

    /**
     * LocationResult received
     */
    private void onLocation(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(Constants.decryptPrimary(Constants.decryptFallback("")) + intent.getAction()));

            String action = intent.getAction();
            // A second part of the split action, if present, is the request id.
            Integer requestId = null;
            if (action != null) {
                String[] parts = action.split(Constants.decryptPrimary(Constants.decryptFallback("")));
                if (parts.length > 1) {
                    requestId = Integer.valueOf(parts[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);
            // Battery data is read once per intent and copied onto every location in the batch.
            Bundle metaData = getMetaData(this);

            Float batteryLevel =
                            metaData.getFloat(Constants.decryptPrimary(Constants.decryptFallback("")));
            Boolean isCharging =
                            metaData.getBoolean(Constants.decryptPrimary(Constants.decryptFallback("")));

            // Existing extras are kept and reused, or a new Bundle is made, so only the listed
            // keys are overwritten; each location gets its own fresh UUID.
            for (Location location : result.getLocations()) {
                Bundle locationExtras = location.getExtras();
                if (locationExtras == null) {
                    locationExtras = new Bundle();
                }
                if (requestId != null) {
                    locationExtras.putInt(Constants.decryptPrimary(Constants.decryptFallback("")), requestId);
                }
                locationExtras.putFloat(Constants.decryptPrimary(Constants.decryptFallback("")), batteryLevel);
                locationExtras.putBoolean(Constants.decryptPrimary(Constants.decryptFallback("")), isCharging);
                locationExtras.putString(Constants.decryptPrimary(Constants.decryptFallback("")), UUID.randomUUID().toString());
                sb.append(TSLog.boxRow(Constants.decryptPrimary(Constants.decryptFallback("")) + location.toString()));
                location.setExtras(locationExtras);
            }

            TSLog.logger.debug(sb.toString());

            // With a request id, a SingleLocationResult carrying only the batch's last location is
            // posted; otherwise an action equal to the watch-position string posts a
            // WatchPositionResult with the last location, and anything else posts the whole
            // LocationResult so subscribers see every location.
            if (requestId != null) {
                EventBus.getDefault().post(new SingleLocationResult(requestId, result.getLastLocation()));
            } else {
                if (Constants.decryptPrimary(Constants.decryptFallback("")).equalsIgnoreCase(action)) {
                    EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
                } else {
                    EventBus.getDefault().post(result);
                }
            }
        }
    }

    /**
     * Reads a level ratio and a charging/full status from a sticky broadcast
     * and returns them in a Bundle that is attached to each received location.
     *
     * @return {Bundle}
     */
    public static Bundle getMetaData(Context context) {
        // The defaults of -1 and false are returned unchanged when there is no sticky intent or it
        // lacks the checked extra.
        Bundle metaData = new Bundle();
        float batteryLevel = -1f;
        boolean isCharging = false;

        // Registering a null receiver subscribes to nothing; it only returns the current sticky
        // broadcast for the filter, or null.
        Intent intent = context.registerReceiver(null, new IntentFilter(
                        Constants.decryptPrimary(Constants.decryptFallback(""))));
        if (intent != null && intent.hasExtra(
                        Constants.decryptPrimary(Constants.decryptFallback("")))) {
            // One integer extra is divided by another as floats, giving a fraction rather than a
            // percentage: 45 over 100 gives 0.45.
            batteryLevel = (float) intent.getIntExtra(
                        Constants.decryptPrimary(Constants.decryptFallback("")), -1)
                    / (float) intent.getIntExtra(
                        Constants.decryptPrimary(Constants.decryptFallback("")), -1);
            int status = intent.getIntExtra(
                            Constants.decryptPrimary(Constants.decryptFallback("")), -1);
            // Both CHARGING and FULL count as charging, so a device reporting a full battery
            // yields true.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL);
        }

        metaData.putFloat(Constants.decryptPrimary(Constants.decryptFallback("")), batteryLevel);
        metaData.putBoolean(Constants.decryptPrimary(Constants.decryptFallback("")), isCharging);

        return metaData;
    }

    /**
     * Heartbeat received.  Posts a HeartbeatEvent.
     */
    private void onHeartbeat(Intent intent) {
        // While the enabled setting is off, a heartbeat stops the service instead of posting an
        // event.
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug(Constants.decryptPrimary(Constants.decryptFallback("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /**
     * Stop timeout expired.  Posts a StopTimeoutEvent.
     */
    private void onStopTimeout(Intent intent) {
        // While the enabled setting is off, a stop timeout stops the service instead of posting an
        // event.
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
