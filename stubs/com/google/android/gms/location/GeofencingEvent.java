// Stand-in for Google Play services' GeofencingEvent, read from an Intent's extras.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    public static final String EXTRA_TRIGGERING_GEOFENCES = "com.google.android.gms.location.EXTRA_TRIGGERING_GEOFENCES";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    @SuppressWarnings("unchecked")
    public static GeofencingEvent fromIntent(Intent intent) {
        Object geofences = intent.getSerializableExtra(EXTRA_TRIGGERING_GEOFENCES);
        return new GeofencingEvent(
                intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences != null ? (List<Geofence>) geofences : new ArrayList<Geofence>(),
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
