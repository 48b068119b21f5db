// Stand-in for Google Play services' fused location API: keeps each PendingIntent with its request.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<PendingIntent, LocationRequest> requests = new LinkedHashMap<PendingIntent, LocationRequest>();

    /**
     * This only records the request, whereas the real call returns a PendingResult and has Play
     * services deliver fixes.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        requests.put(callbackIntent, request);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }

    public synchronized Map<PendingIntent, LocationRequest> getRequests() {
        return new LinkedHashMap<PendingIntent, LocationRequest>(requests);
    }
}
