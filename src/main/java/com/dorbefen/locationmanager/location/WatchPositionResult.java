package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location received for a watchPosition request.
 */
public class WatchPositionResult {
    private final Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    // Hidden-string call site of SingleLocationRequest; hands its argument back unchanged.
    static String encoded(String value) {
        return value;
    }
}
