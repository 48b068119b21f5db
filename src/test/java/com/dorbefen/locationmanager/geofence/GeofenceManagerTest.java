/*
 * Exercises GeofenceManager together with GeofenceDAO: creating and validating geofences, deleting
 * them, and choosing which stored ones to monitor through GeofencingApi as positions arrive. A
 * nearby geofence is one within the default geofenceProximityRadius of 1000 m.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.LibraryTest;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/**
 * Geofences stored, and the nearby ones monitored as the device moves.
 */
public class GeofenceManagerTest extends LibraryTest {

    /**
     * All geofences have a radius of 200 m.
     */
    private static JSONObject geofence(String identifier, double latitude, double longitude) throws Exception {
        // GeofenceManager reads the identifier under its own key name, the store under "identifier".
        return new JSONObject().put("identifier", identifier).put(TSGeofence.decodeString(TSGeofence.encoded("")), identifier)
                .put("latitude", latitude).put("longitude", longitude).put("radius", 200);
    }

    @Test
    public void geofencesAreCreatedRefusedAndDestroyed() throws Exception {
        // The manager comes from the library's singleton, which resetLibrary cleared, so it starts
        // with an empty store.
        GeofenceManager manager = BackgroundGeolocation.getInstance(context, null).getGeofenceManager();
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        Answer created = new Answer();
        Answer refused = new Answer();
        Answer unnamed = new Answer();

        manager.createGeofence(geofence("home", 45.5, -73.5), created);
        // Latitude 95 is out of range and radius 0 is refused, and both reasons appear in the last
        // error.
        manager.createGeofence(geofence("nowhere", 95, -73.5).put("radius", 0), refused);
        // Without an identifier the geofence is refused once and nothing is stored.
        manager.createGeofence(new JSONObject().put("latitude", 45.5).put("longitude", -73.5).put("radius", 200), unnamed);
        // The two geofences are answered with a single success of true, which is why
        // created.successes also contains true.
        manager.createGeofences(new JSONArray().put(geofence("work", 45.6, -73.6)).put(geofence("gym", 45.7, -73.7)), created);

        assertEquals(3, dao.count());
        // home was answered with its identifier.
        assertTrue(created.successes.contains("home") && created.successes.contains(true));
        assertTrue(created.errors.isEmpty());
        assertEquals(1, unnamed.errors.size()); // refused once, nothing stored
        assertTrue(unnamed.successes.isEmpty());
        String reasons = refused.errors.get(refused.errors.size() - 1).toString();
        assertTrue(reasons.contains("latitude") && reasons.contains("radius"));

        manager.destroyGeofence("home", created);
        assertEquals(2, dao.count());
        // An empty array deletes every stored geofence.
        manager.destroyGeofences(new JSONArray(), created);
        assertEquals(0, dao.count());
    }

    @Test
    public void nearbyGeofencesAreMonitoredAndListenersTold() throws Exception {
        GeofenceManager manager = BackgroundGeolocation.getInstance(context, null).getGeofenceManager();
        Answer listener = new Answer();
        manager.createGeofences(new JSONArray().put(geofence("home", 45.5, -73.5)).put(geofence("work", 45.6, -73.6)), listener);
        // Advances the main looper 300 ms so the queued reload of the store runs before the
        // manager starts.
        idle(300); // the store is re-read
        manager.start();
        manager.addCallback(TSGeofence.decodeString(TSGeofence.encoded("")), listener);

        // 45.5005 is about 56 m from home and about 13.6 km from work, so only home is within 1000
        // m.
        manager.onLocationUpdate(location(45.5005, -73.5, 5), true);
        assertEquals(List.of("home"), List.copyOf(LocationServices.GeofencingApi.getGeofences().keySet()));

        // Near work now, so home is dropped and only work is monitored.
        manager.onLocationUpdate(location(45.6005, -73.6, 5), false);
        assertEquals(List.of("work"), List.copyOf(LocationServices.GeofencingApi.getGeofences().keySet()));
        // One success for creation and one for each change in the monitored set.
        assertEquals(3, listener.successes.size()); // created, then two changes
    }

    @Test
    public void storeFindsGeofencesWithinRadiusNearestFirst() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        dao.create(new JSONArray().put(geofence("far", 45.509, -73.5)).put(geofence("near", 45.501, -73.5))
                .put(geofence("mid", 45.505, -73.5)).put(geofence("away", 46.5, -73.5)));

        // From 45.5,-73.5, near is about 111 m away, mid about 556 m, far about 999 m and away
        // about 111 km; three lie within 1500 m, and the limit of 2 keeps the nearest two in
        // order.
        List<TSGeofence> found = dao.allWithinRadius(1500, 45.5, -73.5, 2);

        assertEquals(2, found.size());
        assertEquals("near", found.get(0).identifier);
        assertEquals("mid", found.get(1).identifier);
        assertFalse(dao.create(new JSONObject().put("latitude", 1)));
        assertTrue(dao.getErrors().contains("identifier is required"));
        // Creating from an array returns how many were stored: the radius-0 entry is refused and
        // only good is stored.
        assertEquals(1, dao.create(new JSONArray().put(geofence("bad", 45.5, -73.5).put("radius", 0)).put(geofence("good", 45.5, -73.5))));
    }
}
