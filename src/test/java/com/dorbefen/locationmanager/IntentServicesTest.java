/*
 * Feeds each IntentService the Intent that Play services would deliver and checks what it posts on
 * EventBus. Robolectric's handleIntent runs onHandleIntent synchronously, so the Recorder holds
 * the results right after each call without waiting.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The IntentServices that receive what Play services sends.
 */
public class IntentServicesTest extends LibraryTest {

    @Test
    public void locationIntentPostsTheLocationWithItsMetadata() {
        Recorder events = new Recorder();
        // location() gives the position an empty extras Bundle, so a non-empty Bundle afterwards
        // shows what the service added.
        Location location = location(45.5, -73.5, 5);
        ArrayList<Location> locations = new ArrayList<Location>(Collections.singletonList(location));
        // The action and the LocationResult extra are what LocationService expects from a
        // fused-location PendingIntent.
        Intent intent = new Intent(context, LocationService.class)
                .setAction(LocationService.EVENT_LOCATION)
                .putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, locations);

        // Runs onHandleIntent on the calling thread, so the event is recorded before the asserts.
        Robolectric.buildIntentService(LocationService.class, intent).handleIntent();

        assertEquals(1, events.of(WatchPositionResult.class).size());
        assertSame(location, events.of(WatchPositionResult.class).get(0).getLocation());
        // The same Location instance is posted with metadata written into its extras.
        assertFalse(location.getExtras().isEmpty());
    }

    @Test
    public void onlyTrackedActivitiesArePosted() {
        Recorder events = new Recorder();
        // Two tracked types surround two that are filtered out, and each goes through its own
        // service instance.
        for (int type : new int[] {DetectedActivity.IN_VEHICLE, DetectedActivity.TILTING, DetectedActivity.UNKNOWN, DetectedActivity.WALKING}) {
            ActivityRecognitionResult result = new ActivityRecognitionResult(
                    Collections.singletonList(new DetectedActivity(type, 90)), System.currentTimeMillis());
            Intent intent = new Intent(context, ActivityRecognitionService.class)
                    .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
            Robolectric.buildIntentService(ActivityRecognitionService.class, intent).handleIntent();
        }

        // Only IN_VEHICLE and WALKING are posted, in the order they were sent; TILTING and UNKNOWN
        // are dropped.
        assertEquals(2, events.of(ActivityRecognitionResult.class).size());
        assertEquals(DetectedActivity.IN_VEHICLE, events.of(ActivityRecognitionResult.class).get(0).getMostProbableActivity().getType());
        assertEquals(DetectedActivity.WALKING, events.of(ActivityRecognitionResult.class).get(1).getMostProbableActivity().getType());
    }

    @Test
    public void geofenceTransitionIsPostedAndErrorsAreNot() {
        Recorder events = new Recorder();
        Location location = location(45.5, -73.5, 5);
        // Extras are cleared, so the final assert shows the service creates the Bundle itself
        // rather than reusing one.
        location.setExtras(null);
        ArrayList<Geofence> triggering = new ArrayList<Geofence>();
        triggering.add(new Geofence.Builder().setRequestId("home").setCircularRegion(45.5, -73.5, 100)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
        Intent transition = new Intent(context, GeofenceService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_GEOFENCES, triggering)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
        // An intent carrying only an error code, which must produce no event.
        Intent error = new Intent(context, GeofenceService.class).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000);

        Robolectric.buildIntentService(GeofenceService.class, transition).handleIntent();
        Robolectric.buildIntentService(GeofenceService.class, error).handleIntent();

        // One event for the transition and none for the error.
        assertEquals(1, events.of(GeofencingEvent.class).size());
        GeofencingEvent event = events.of(GeofencingEvent.class).get(0);
        assertEquals("home", event.getTriggeringGeofences().get(0).getRequestId());
        assertSame(location, event.getTriggeringLocation());
        // The triggering location comes back as the same instance, now carrying metadata.
        assertFalse(location.getExtras().isEmpty());
    }
}
