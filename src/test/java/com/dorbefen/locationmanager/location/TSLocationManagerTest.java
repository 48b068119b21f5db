/*
 * Drives single-fix requests by posting SingleLocationResult events on the default EventBus with a
 * request's id, as if fixes had arrived, and reads what reaches each Answer. The first test checks
 * that a 60 m fix is only kept as a sample, and that an 8 m fix ends the request and removes its
 * fused-location registration. The second test idles past the timeout: a request that holds a
 * sample gets that sample, and one with none gets ERROR_TIMEOUT.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorbefen.locationmanager.LibraryTest;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

/**
 * Single positions, sampled until accurate or timed out.
 */
public class TSLocationManagerTest extends LibraryTest {

    /**
     * The GoogleApiClient stub reports onConnected only through a post to the main looper, so time
     * must pass before any request is made.
     */
    private TSLocationManager manager() {
        TSLocationManager manager = BackgroundGeolocation.getInstance(context, null).getLocationManager();
        idle(100); // Play services connects
        return manager;
    }

    @Test
    public void currentPositionSamplesUntilAnAccurateFix() {
        Answer answer = new Answer();
        SingleLocationRequest request = manager().getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, answer);
        Location coarse = location(45.5, -73.5, 60);
        // With the extras cleared, the assertion below shows the manager marks a sample even when
        // the fix has no Bundle of its own.
        coarse.setExtras(null); // a fix may come without extras
        Location fine = location(45.5, -73.5, 8);

        EventBus.getDefault().post(new SingleLocationResult(request.id, coarse));
        assertTrue(answer.successes.isEmpty());
        assertTrue(coarse.getExtras().getBoolean(TSLocation.decodeString(WatchPositionResult.encoded("")))); // marked a sample
        EventBus.getDefault().post(new SingleLocationResult(request.id, fine));

        assertEquals(1, answer.successes.size());
        assertSame(fine, answer.successes.get(0));
        // No fused-location registration may remain once the accurate fix has ended the request.
        assertTrue(LocationServices.FusedLocationApi.getRequests().isEmpty());
    }

    @Test
    public void timeoutGivesTheBestSampleOrAnError() {
        TSLocationManager manager = manager();
        Answer sampled = new Answer();
        Answer empty = new Answer();
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, sampled);
        // This second request never gets a fix, so it can only end through the timeout.
        manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, empty);
        Location coarse = location(45.5, -73.5, 60);
        EventBus.getDefault().post(new SingleLocationResult(request.id, coarse));

        // 61000 ms must exceed the single-request timeout for both requests to end here.
        idle(61000);

        assertEquals(1, sampled.successes.size());
        assertSame(coarse, sampled.successes.get(0));
        assertEquals(1, empty.errors.size());
        assertEquals(TSLocationManager.ERROR_TIMEOUT, empty.errors.get(0));
        assertTrue(empty.successes.isEmpty());
    }
}
