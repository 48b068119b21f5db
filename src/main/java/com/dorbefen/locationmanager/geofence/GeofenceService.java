package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    private static final String label = TSGeofence.h(TSGeofence.i(""));

    public GeofenceService() {
        super(TSGeofence.h(TSGeofence.i("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.h(TSGeofence.i("")) + event.getErrorCode()));
        } else {
            int transition = event.getGeofenceTransition();
            String transitionStr = TSGeofence.h(TSGeofence.i(""));

            switch(transition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    transitionStr = TSGeofence.h(TSGeofence.i(""));
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    transitionStr = TSGeofence.h(TSGeofence.i(""));
                    break;

                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    transitionStr = TSGeofence.h(TSGeofence.i(""));
                    break;
            }
            StringBuffer buf = new StringBuffer();
            buf.append(TSLog.header(TSGeofence.h(TSGeofence.i("")) + transitionStr));
            // Get the geofences that were triggered.
            for (Geofence geofence : event.getTriggeringGeofences()) {
                buf.append(TSLog.boxRow(geofence.getRequestId()));
            }
            buf.append(TSGeofence.h(TSGeofence.i("")));
            TSLog.logger.info(buf.toString());

            Location location = event.getTriggeringLocation();
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString(TSGeofence.h(TSGeofence.i("")), TSGeofence.h(TSGeofence.i("")));

            IntentFilter filter = new IntentFilter(TSGeofence.h(TSGeofence.i("")));
            Intent stickyIntent = registerReceiver(null, filter);

            if (stickyIntent != null) {
                int numerator = stickyIntent.getIntExtra(TSGeofence.h(TSGeofence.i("")), -1);
                int denominator = stickyIntent.getIntExtra(TSGeofence.h(TSGeofence.i("")), -1);
                float ratio = numerator / (float) denominator;
                extras.putFloat(TSGeofence.h(TSGeofence.i("")), ratio);

                int status = stickyIntent.getIntExtra(TSGeofence.h(TSGeofence.i("")), -1);
                boolean statusMatches = (status == 2) || (status == 5);
                extras.putBoolean(TSGeofence.h(TSGeofence.i("")), statusMatches);
            }
            location.setExtras(extras);

            switch(transition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER :
                case Geofence.GEOFENCE_TRANSITION_EXIT :
                case Geofence.GEOFENCE_TRANSITION_DWELL :
                    EventBus.getDefault().post(event);
            }
        }
    }
}
