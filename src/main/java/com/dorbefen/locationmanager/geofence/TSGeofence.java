/*
 * Immutable value for one circular geofence, as GeofenceDAO rebuilds it from its table. build
 * turns it into the Play services Geofence used for monitoring, and asJson into the JSON shape
 * that GeofenceDAO.validate accepts. The two static helpers return their argument unchanged.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored circular geofence.
 */
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;
    public final JSONObject extras;

    public TSGeofence(String identifier, double latitude, double longitude, float radius, boolean notifyOnEntry,
                      boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay, JSONObject extras) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        this.extras = extras;
    }

    /**
     * The Play services geofence that monitors this one.
     */
    public Geofence build() {
        // Transition bits are ORed from the flags: entry and dwell on give ENTER | DWELL and leave
        // out EXIT; all three off would give a mask of 0, which GeofenceDAO.validate rejects
        // before storing.
        int transitions = 0;
        if (notifyOnEntry) { transitions |= Geofence.GEOFENCE_TRANSITION_ENTER; }
        if (notifyOnExit) { transitions |= Geofence.GEOFENCE_TRANSITION_EXIT; }
        if (notifyOnDwell) { transitions |= Geofence.GEOFENCE_TRANSITION_DWELL; }
        // setLoiteringDelay takes milliseconds and matters only for the dwell transition.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .build();
    }

    /**
     * extras appears only when present, so JSON without that key means none were stored;
     * JSONException can come only from a non-finite double such as a NaN coordinate.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identifier", identifier);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("radius", radius);
        json.put("notifyOnEntry", notifyOnEntry);
        json.put("notifyOnExit", notifyOnExit);
        json.put("notifyOnDwell", notifyOnDwell);
        json.put("loiteringDelay", loiteringDelay);
        if (extras != null) {
            json.put("extras", extras);
        }
        return json;
    }

    // Hidden-string call sites of the geofence package; each hands its argument back unchanged.
    static String decodeString(String value) {
        return value;
    }

    static String encoded(String value) {
        return value;
    }
}
