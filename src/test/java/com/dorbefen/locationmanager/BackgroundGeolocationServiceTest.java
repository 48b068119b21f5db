/*
 * Runs the tracking service through Robolectric's service lifecycle after applying a
 * configuration, then checks what it requested from the Play services location and activity APIs,
 * which events it posted and when it stopped itself. Activity and location results are injected by
 * posting them on EventBus, and effects the service produces on background threads are polled with
 * await. Settings carry over between start calls within one test, because update changes only the
 * keys it is given.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The tracking service started the way Android starts it.
 */
public class BackgroundGeolocationServiceTest extends LibraryTest {

    /**
     * Settings are applied before the service is created, so the service reads them during
     * onCreate and onStartCommand.
     */
    private BackgroundGeolocationService start(JSONObject config) throws Exception {
        Settings.update(context, config);
        // create then startCommand with flags 0 and start id 1, matching what Android calls for a
        // started service.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent())
                .create().startCommand(0, 1).get();
        // Advances the main looper 100 ms so queued connection callbacks run before the caller
        // makes its assertions.
        idle(100); // Play services connects
        return service;
    }

    /**
     * Asserts that exactly one fused request exists and returns its PendingIntent, the key that
     * identifies it.
     */
    private static PendingIntent pendingLocationRequest() {
        assertEquals(1, LocationServices.FusedLocationApi.getRequests().size());
        return LocationServices.FusedLocationApi.getRequests().keySet().iterator().next();
    }

    /**
     * Posts a result whose only activity has confidence 100 and whose timestamp is given, so tests
     * can place it in the future.
     */
    private static void activity(int type, long time) {
        EventBus.getDefault().post(new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, 100)), time));
    }

    @Test
    public void startCommandStartsTrackingInTheForeground() throws Exception {
        // Created before start so it registers in time to see the StartedEvent.
        Recorder events = new Recorder();
        BackgroundGeolocationService service = start(new JSONObject().put("foregroundService", true));

        assertTrue(Settings.getEnabled());
        assertEquals(1, events.of(StartedEvent.class).size());
        assertEquals(1, ActivityRecognition.ActivityRecognitionApi.getRequests().size());
        // The service's first position request asks for three updates.
        assertEquals(3, LocationServices.FusedLocationApi.getRequests().get(pendingLocationRequest()).getNumUpdates());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void activityResultStopsTrackingWhenNoActivityIsAliveOrTimeIsUp() throws Exception {
        // With the default stopOnTerminate of true, a STILL result is enough for the service to
        // stop itself.
        BackgroundGeolocationService terminated = start(new JSONObject());
        activity(DetectedActivity.STILL, System.currentTimeMillis());
        await(() -> shadowOf(terminated).isStoppedBySelf());

        // Only these two keys change, because update merges into the values left by the first
        // start.
        BackgroundGeolocationService elapsed = start(new JSONObject().put("stopOnTerminate", false).put("stopAfterElapsedMinutes", 1));
        // The result is timestamped 2 minutes ahead, which exceeds the 1-minute limit.
        activity(DetectedActivity.STILL, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));
        await(() -> shadowOf(elapsed).isStoppedBySelf());
    }

    @Test
    public void changePaceToTheCurrentStateIsAnsweredWithAPosition() throws Exception {
        start(new JSONObject());
        // Kept so the test can check that this request is later removed.
        PendingIntent motionChange = pendingLocationRequest();
        Answer answer = new Answer();

        EventBus.getDefault().post(new BackgroundGeolocation.ChangePaceTask(false, answer));
        // Pace false matches the default isMoving state, so the service replaces its request with
        // a single one-shot request instead of adding one.
        await(() -> !LocationServices.FusedLocationApi.getRequests().containsKey(motionChange)
                && LocationServices.FusedLocationApi.getRequests().size() == 1);
        // The one-shot request's id is carried as the action of the saved intent, and the result
        // must echo it to reach the waiting callback.
        int requestId = Integer.parseInt(shadowOf(pendingLocationRequest()).getSavedIntent().getAction());
        Location location = location(45.5, -73.5, 5);
        EventBus.getDefault().post(new SingleLocationResult(requestId, location));

        assertEquals(1, answer.successes.size());
        assertSame(location, answer.successes.get(0));
        // Answering a change to the current state leaves isMoving false.
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void enabledLocationProviderRequestsAPosition() throws Exception {
        start(new JSONObject());
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Enabling GPS and broadcasting the provider change makes the service request a position
        // alongside its existing request, two in all.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(100);

        assertEquals(2, LocationServices.FusedLocationApi.getRequests().size());
    }
}
