// Stand-in for Google Play services' activity recognition entry point: keeps each PendingIntent with its interval.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognition {
    public static final Api ActivityRecognitionApi = new Api();

    public static class Api {
        private final Map<PendingIntent, Long> requests = new LinkedHashMap<PendingIntent, Long>();

        /**
         * This only records the interval, whereas the real call returns a PendingResult and starts
         * detection through Play services.
         */
        public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            requests.put(callbackIntent, detectionIntervalMillis);
        }

        public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            requests.remove(callbackIntent);
        }

        public synchronized Map<PendingIntent, Long> getRequests() {
            return new LinkedHashMap<PendingIntent, Long>(requests);
        }
    }
}
