/*
 * Receives the PendingIntent that GeofenceManager registers and handles each geofence transition
 * on the IntentService worker thread. Errors are logged with their code. Otherwise the transition
 * and triggering identifiers are logged, battery data from the sticky battery broadcast is
 * attached to the triggering location's extras, and for enter, exit or dwell the GeofencingEvent
 * is posted on the default EventBus.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    private static final String label = TSGeofence.decodeString(TSGeofence.encoded(""));

    public GeofenceService() {
        super(TSGeofence.decodeString(TSGeofence.encoded("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.decodeString(TSGeofence.encoded("")) + event.getErrorCode()));
        } else {
            int transition = event.getGeofenceTransition();
            String transitionStr = TSGeofence.decodeString(TSGeofence.encoded(""));

            // Any other transition keeps the default label.
            switch(transition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    transitionStr = TSGeofence.decodeString(TSGeofence.encoded(""));
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    transitionStr = TSGeofence.decodeString(TSGeofence.encoded(""));
                    break;

                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    transitionStr = TSGeofence.decodeString(TSGeofence.encoded(""));
                    break;
            }
            StringBuffer buf = new StringBuffer();
            buf.append(TSLog.header(TSGeofence.decodeString(TSGeofence.encoded("")) + transitionStr));
            // Get the geofences that were triggered.
            for (Geofence geofence : event.getTriggeringGeofences()) {
                buf.append(TSLog.boxRow(geofence.getRequestId()));
            }
            buf.append(TSGeofence.decodeString(TSGeofence.encoded("")));
            TSLog.logger.info(buf.toString());

            // The extras are written onto this location, which travels inside the posted event.
            Location location = event.getTriggeringLocation();
            Bundle extras = location.getExtras();
            // Location.getExtras may return null, so a new Bundle is used then.
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString(TSGeofence.decodeString(TSGeofence.encoded("")), TSGeofence.decodeString(TSGeofence.encoded("")));

            IntentFilter filter = new IntentFilter(TSGeofence.decodeString(TSGeofence.encoded("")));
            // A null receiver returns the last sticky broadcast without registering anything.
            Intent stickyIntent = registerReceiver(null, filter);

            if (stickyIntent != null) {
                int numerator = stickyIntent.getIntExtra(TSGeofence.decodeString(TSGeofence.encoded("")), -1);
                int denominator = stickyIntent.getIntExtra(TSGeofence.decodeString(TSGeofence.encoded("")), -1);
                // The float cast avoids integer division: 57 and 100 give 0.57 rather than 0.
                float ratio = numerator / (float) denominator;
                extras.putFloat(TSGeofence.decodeString(TSGeofence.encoded("")), ratio);

                int status = stickyIntent.getIntExtra(TSGeofence.decodeString(TSGeofence.encoded("")), -1);
                // Both charging and full count as charging.
                boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
                extras.putBoolean(TSGeofence.decodeString(TSGeofence.encoded("")), isCharging);
            }
            // A newly created Bundle has to be set back onto the location.
            location.setExtras(extras);

            // Falls through so that only the three known transitions are posted.
            switch(transition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER :
                case Geofence.GEOFENCE_TRANSITION_EXIT :
                case Geofence.GEOFENCE_TRANSITION_DWELL :
                    EventBus.getDefault().post(event);
            }
        }
    }
}
