/*
 * Gives every library test a fresh state: before each test it nulls the library's static
 * singletons and the default EventBus by reflection, empties every map in the three Play services
 * API objects, and reloads Settings from the new app's preferences. It also offers helpers to run
 * the main looper, poll for work done on background threads, build positions with an empty extras
 * Bundle, and collect callback answers and posted events.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabaseHelper;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the library's tests: each test starts from a fresh app, with the library's
 * singletons and the default EventBus cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTest {
    protected Context context;

    @Before
    public void resetLibrary() throws Exception {
        // Robolectric gives each test a new application, so its preferences start empty.
        context = RuntimeEnvironment.getApplication();
        // Nulling the default EventBus makes the next getDefault build a new bus with no
        // subscribers left from earlier tests.
        clear(EventBus.class, "defaultInstance");
        clear(BackgroundGeolocation.class, "instance");
        clear(BackgroundGeolocation.class, "locationDAO");
        clear(LocationDatabaseHelper.class, "instance");
        clear(GeofenceDAO.class, "instance");
        clear(GeofenceManager.class, "instance");
        clear(HttpService.class, "mInstance");
        clear(TSScheduleManager.class, "instance");
        // Every declared field of these API objects is assumed to be a Map; a field of another
        // type would make the cast throw.
        for (Object api : new Object[] {LocationServices.FusedLocationApi, LocationServices.GeofencingApi, ActivityRecognition.ActivityRecognitionApi}) {
            for (Field field : api.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                ((Map<?, ?>) field.get(api)).clear();
            }
        }
        // Must come last: load overwrites every setting left in the static table by an earlier
        // test with the new app's stored or default values.
        Settings.load(context);
    }

    /**
     * Works only for static fields, and throws NoSuchFieldException if the field name changes.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what the main looper has due within the given time. */
    protected static void idle(long millis) {
        // Advances Robolectric's simulated clock, running tasks on the main looper that fall due
        // within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for what the library does on EventBus's background threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 5 seconds of real time, then fails with an AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(10);
        }
    }

    protected static Location location(double latitude, double longitude, float accuracy) {
        // The time is now and extras hold an empty Bundle, so tests can detect metadata the
        // library adds.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setExtras(new Bundle());
        return location;
    }

    /** A callback that keeps its answers. */
    public static class Answer implements TSCallback {
        public final List<Object> successes = new ArrayList<Object>();
        public final List<Object> errors = new ArrayList<Object>();

        /**
         * Synchronized because the library may answer from EventBus background threads.
         */
        @Override
        public synchronized void success(Object result) {
            successes.add(result);
        }

        @Override
        public synchronized void error(Object error) {
            errors.add(error);
        }
    }

    /** Records every event posted on the default EventBus. */
    public static class Recorder {
        /**
         * Must be created after resetLibrary, since that replaces the default bus this object
         * registers with.
         */
        private final List<Object> events = new ArrayList<Object>();

        public Recorder() {
            EventBus.getDefault().register(this);
        }

        /**
         * Subscribing to Object receives every posted event through EventBus's event inheritance.
         */
        @Subscribe
        public synchronized void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Returns the recorded events of the given type, or its subtypes, in posting order.
         */
        public synchronized <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<T>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }
    }
}
