// Stand-in for Google Play services' geofencing API: keeps the monitored geofences by request id.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();

    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            geofences.remove(requestId);
        }
    }

    /**
     * This clears every geofence whatever the PendingIntent, whereas the real call removes only
     * those registered with that intent.
     */
    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        geofences.clear();
    }

    public synchronized Map<String, Geofence> getGeofences() {
        return new LinkedHashMap<String, Geofence>(geofences);
    }
}
