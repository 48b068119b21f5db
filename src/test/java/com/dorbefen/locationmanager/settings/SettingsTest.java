/*
 * Checks the defaults before anything is stored: a stop timeout of 5, no params and activity not
 * loaded. It then passes one JSON object to Settings.update and inspects which keys are marked as
 * changed, the warning it raises and the single ConfigChangeEvent it posts, before reloading from
 * storage and reading the typed getters.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.dorbefen.locationmanager.LibraryTest;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The configuration, its defaults, updates and persistence.
 */
public class SettingsTest extends LibraryTest {

    @Test
    public void updateRecordsChangesPersistsAndNotifies() throws Exception {
        Recorder events = new Recorder();
        assertFalse(Settings.activityIsLoaded(context));
        assertEquals(5L, Settings.getStopTimeout());
        assertNull(Settings.getParams());

        // debug is given a value that changed reports as no change, and triggerActivities is a
        // comma-separated string with a space after the comma.
        Settings.update(context, new JSONObject().put("stopTimeout", 9).put("debug", false)
                .put("method", "put").put("triggerActivities", "still, running").put("colour", "red"));

        assertTrue(Settings.changed("stopTimeout") && Settings.changed("method"));
        assertFalse(Settings.changed("debug"));
        assertTrue(Settings.hasWarning());
        assertEquals(1, events.of(ConfigChangeEvent.class).size());
        Settings.load(context);
        assertTrue(Settings.activityIsLoaded(context));
        assertEquals(9L, Settings.getStopTimeout());
        assertEquals(Request.Method.PUT, Settings.getHttpMethod());
        // The names become DetectedActivity constants in the order given, with the space around
        // them ignored.
        assertEquals(java.util.List.of(DetectedActivity.STILL, DetectedActivity.RUNNING), Settings.getTriggerActivities());
    }
}
